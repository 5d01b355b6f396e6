/*
 * Boots the whole app with MockMvc and loads a flow rule that limits origin appA. The
 * sentinel.enabled property is set so that the origin parser reports a caller at all. The property
 * and the rules are both cleared after the class, so they do not leak into other tests.
 */
package com.seltelio.systemdev.sentinel;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class SentinelOriginApplicationTest {

    @Autowired
    private MockMvc mockMvc;

    @BeforeAll
    static void limitAppA() {
        System.setProperty("sentinel.enabled", "true");
        // with no controller of the app's own, Sentinel names every request after the static resource pattern
        FlowRule rule = new FlowRule("/**");
        rule.setLimitApp("appA");
        // A count of 0 admits no request from the limited origin, so appA's very first call is
        // blocked.
        rule.setCount(0);
        FlowRuleManager.loadRules(Collections.singletonList(rule));
    }

    @AfterAll
    static void clear() {
        System.clearProperty("sentinel.enabled");
        FlowRuleManager.loadRules(Collections.emptyList());
    }

    @Test
    void blocksOnlyTheLimitedOrigin() throws Exception {
        mockMvc.perform(get("/hello").header("origin", "appA")).andExpect(status().isTooManyRequests());
        // appB is not matched by the rule and reaches Spring, which answers 404 because nothing
        // maps /hello. That status shows the request was not blocked.
        mockMvc.perform(get("/hello").header("origin", "appB")).andExpect(status().isNotFound());
    }
}
