/*
 * Boots Spring and registers one MVC interceptor whose Sentinel settings are built inside
 * addInterceptors. Each request's origin comes from the injected parser, so a flow rule with a
 * limitApp can apply to one caller.
 */
package com.seltelio.systemdev.sentinel;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.SentinelWebInterceptor;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.DefaultBlockExceptionHandler;
import com.alibaba.csp.sentinel.adapter.spring.webmvc.config.SentinelWebMvcConfig;
import com.seltelio.systemdev.sentinel.exception.SentinelOriginParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Starts the web app and hands the SentinelOriginParser to Sentinel's interceptor for all paths;
 * a blocked request gets Sentinel's default 429 answer.
 */
@SpringBootApplication
public class SentinelOriginApplication implements WebMvcConfigurer {

    @Autowired
    private SentinelOriginParser sentinelOriginParser;

    public static void main(String[] args) {
        SpringApplication.run(SentinelOriginApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        SentinelWebMvcConfig config = new SentinelWebMvcConfig();
        // The string the parser returns becomes the request origin that a FlowRule's limitApp is
        // compared against.
        config.setOriginParser(sentinelOriginParser);
        config.setBlockExceptionHandler(new DefaultBlockExceptionHandler());
        registry.addInterceptor(new SentinelWebInterceptor(config)).addPathPatterns("/**");
    }
}
