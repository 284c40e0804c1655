/*
 * Binds spring.tsf.monitor.invocation.* with defaults for the success status codes, the quantiles
 * and the latency bucket bounds; a bound list replaces the default whole.
 */
package com.tencent.tsf.monitor.invocation.autoconfig;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/*
 * @Description 调用统计配置
 */
@ConfigurationProperties(prefix = "spring.tsf.monitor.invocation")
public class InvocationProperties {

    // 计为成功的状态码
    private List<String> httpStatusCodeList = Arrays.asList("200", "201", "202", "203", "204", "205", "206");

    // 分位数
    private List<Double> quantiles = Arrays.asList(0.5, 0.9, 0.99);

    // 耗时区间的边界(ms),不可为空
    private List<Integer> boundaries = Arrays.asList(50, 100, 200, 300, 400, 500, 800, 1200, 1600, 2000);

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getHttpStatusCodeList() {
        return httpStatusCodeList;
    }

    public void setHttpStatusCodeList(List<String> httpStatusCodeList) {
        this.httpStatusCodeList = httpStatusCodeList;
    }

    public List<Double> getQuantiles() {
        return quantiles;
    }

    public void setQuantiles(List<Double> quantiles) {
        this.quantiles = quantiles;
    }

    public List<Integer> getBoundaries() {
        return boundaries;
    }

    /**
     * The defaults come from Arrays.asList, which is fixed-size: adding to or removing from them
     * throws UnsupportedOperationException, so replace the list through this setter instead.
     */
    public void setBoundaries(List<Integer> boundaries) {
        this.boundaries = boundaries;
    }
}
