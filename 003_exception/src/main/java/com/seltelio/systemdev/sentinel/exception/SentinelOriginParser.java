/*
 * Gives Sentinel's web MVC adapter an origin for each request, read from a configurable request
 * header with a configured fallback, or an empty origin when sentinel.enabled is off.
 */
package com.seltelio.systemdev.sentinel.exception;

import com.alibaba.csp.sentinel.adapter.spring.webmvc.callback.RequestOriginParser;

import common.config.tools.config.ConfigTools3;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 自定义区分 origin 判断
 */
@Component
public class SentinelOriginParser implements RequestOriginParser {

    @Override
    public String parseOrigin(HttpServletRequest request) {
        // 下面是用于限流
        boolean enabled = ConfigTools3.getBoolean("sentinel.enabled",false);
        if (!enabled) {
            return "";
        }
        final String originHeader = ConfigTools3.getString("sentinel.origin.header.name","origin");
        final String originDefault = ConfigTools3.getString("sentinel.origin.header.defaultValue", "default");
        // 这里从请求头中获取来源
        String origin = request.getHeader(originHeader);
        // 如果为空，返回默认值
        if (StringUtils.isEmpty(origin)) {
            // Both a missing header and an empty value land here; for example, with no settings a
            // request without the header gets "default".
            return originDefault;
        }

        // A whitespace-only value is returned as is, because isEmpty does not trim.
        return origin;
    }

}
