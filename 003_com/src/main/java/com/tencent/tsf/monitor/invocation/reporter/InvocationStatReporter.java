/*
 * Every minute, takes the aggregated stats for the previous full minute from the aggregation,
 * turns each one into a JSON string and writes it through a java.util.logging logger.
 * InvocationStatReporterManager attaches the file handler to that logger. The static block must
 * run before the logger field is read, so the handler is on the same named logger before any
 * report is written. A minute with nothing aggregated produces no output.
 */
package com.tencent.tsf.monitor.invocation.reporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.tsf.monitor.StatReporter;
import com.tencent.tsf.monitor.invocation.InvocationStatAggregation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;

/*
 * @Description 调用统计上报者类
 */
@EnableTsfScheduling
public class InvocationStatReporter implements StatReporter {
    // 配置日志类
    static{
        // Static initializers run in text order, so this attaches the file handler before the
        // field below looks up the same-named logger.
        InvocationStatReporterManager.setLogger();
    }
    // 配置程序运行日志类
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(InvocationStatReporter.class);
    // 配置上报日志类
    private static final Logger invacationStatLogger = Logger.getLogger(InvocationStatReporter.class.getName());
    // 声明聚合类
    InvocationStatAggregation aggregation;

    public InvocationStatReporter(InvocationStatAggregation aggregation) {
        this.aggregation = aggregation;
    }

    // 自定义写文件代码
    public void report(String invocationStatMsg) {
        // Writes at INFO, which the ALL level set by the manager lets through. The output layout
        // is left to the formatter the manager installed.
        invacationStatLogger.info(invocationStatMsg);
    }

    // tsf监控调用统计日志上报实现类
    @TsfScheduled(cron = "0 0/1 * * * ?")
    public void reportToLogFile() {
        // 读取上一分钟的聚合结果并上报
        Long timestampSec = System.currentTimeMillis() / 1000;
        // 获取一分钟的开始时间戳
        Long timestampMin = timestampSec - (timestampSec % 60);
        // Moving back 60 s picks the minute that has fully ended. Example: at 125 s the current
        // minute starts at 125 - 125 % 60 = 120, so 60 is requested.
        timestampMin -= 60;
        logger.debug("[TSF Monitor] Invocation Stat Reporter : Start to report stat of timestamp(min) [{}]", timestampMin);
        // The key passed is a minute boundary in epoch seconds, not milliseconds.
        List<InvocationStatAggregation.AggregatedStat> aggregatedStatList = aggregation.getAggregatedStatListByTimestamp(timestampMin);
        // 如果前一个时间戳的聚合结果为空，打印日志后退出
        if (CollectionUtils.isEmpty(aggregatedStatList)) {
            logger.debug("[TSF Monitor] Invocation Stat Reporter : No aggregated stats found of timestamp(min) [{}]", timestampMin);
            return;
        }
        logger.debug("[TSF Monitor] Invocation Stat Reporter : [{}] aggregated stats found of timestamp(min) [{}]", aggregatedStatList.size(), timestampMin);
        // Each aggregated record becomes its own log call, so each JSON object reaches the handler
        // as a separate log record.
        for (InvocationStatAggregation.AggregatedStat aggregatedStat : aggregatedStatList) {
            // 格式转换
            String aggregatedStatMsg = parseToJson(aggregatedStat);
            report(aggregatedStatMsg);
            logger.debug("[TSF Monitor] Invocation Stat Reporter : Report invocation monitor log [{}] to file of timestamp(min) [{}]", aggregatedStatMsg, timestampMin);
        }
    }

    //InvocationStatAggregation.AggregatedStat转化为String
    private static String parseToJson(InvocationStatAggregation.AggregatedStat aggregatedStat) {
        // Builds one object with top-level category, kind, timestamp and period, optional local
        // and remote blocks, an invocation block of counts and durations, and tags when any exist.
        JsonObject json = new JsonObject();
        json.addProperty("category", aggregatedStat.getCategory().toString());
        json.addProperty("kind", aggregatedStat.getKind().toString());
        json.addProperty("timestamp", aggregatedStat.getTimestamp());
        json.addProperty("period", aggregatedStat.getPeriod());
        // 不允许serviceName或interfaceName为空
        if (null != aggregatedStat.getLocal() && null != aggregatedStat.getLocal().getServiceName() && null != aggregatedStat.getLocal().getInterfaceName()) {
            // The local block is written only when local, its service name and its interface name
            // all exist. If any of them is missing, the whole block is dropped rather than written
            // with nulls.
            JsonObject local = new JsonObject();
            local.addProperty("service", aggregatedStat.getLocal().getServiceName());
            local.addProperty("interface", aggregatedStat.getLocal().getPathTemplate());
            local.addProperty("path", aggregatedStat.getLocal().getInterfaceName());
            local.addProperty("method", aggregatedStat.getLocal().getMethod());
            json.add("local", local);
        }
        // 不允许serviceName或interfaceName为空
        if (null != aggregatedStat.getRemote() && null != aggregatedStat.getRemote().getServiceName() && null != aggregatedStat.getRemote().getInterfaceName()) {
            // Remote follows the same presence rule, and only its service and interface are
            // written.
            JsonObject remote = new JsonObject();
            remote.addProperty("service", aggregatedStat.getRemote().getServiceName());
            remote.addProperty("interface", aggregatedStat.getRemote().getInterfaceName());
            json.add("remote", remote);
        }
        // 获取调用统计信息
        JsonObject invocation = new JsonObject();
        invocation.addProperty("sum_amount", aggregatedStat.getAmount());
        // status_code is an array of {code, amount} pairs, one pair per entry of the code map, in
        // that map's iteration order.
        JsonArray code = new JsonArray();
        for (Map.Entry<String, Long> id : aggregatedStat.getCode().entrySet()) {
            JsonObject j = new JsonObject();
            j.addProperty("code", id.getKey());
            j.addProperty("amount", id.getValue());
            code.add(j);
        }
        invocation.add("status_code", code);
        // 获取调用成功信息
        JsonObject statusSerial = new JsonObject();
        // status_serial holds the per-class counters under fixed field names and is written on
        // every record.
        statusSerial.addProperty("informational", aggregatedStat.getStatusInformational());
        statusSerial.addProperty("successful", aggregatedStat.getStatusSuccessful());
        statusSerial.addProperty("redirection", aggregatedStat.getStatusRedirection());
        statusSerial.addProperty("client_error", aggregatedStat.getStatusClientError());
        statusSerial.addProperty("server_error", aggregatedStat.getStatusServerError());
        statusSerial.addProperty("connect_error", aggregatedStat.getStatusConnectError());
        statusSerial.addProperty("timeout_error", aggregatedStat.getStatusTimeoutError());
        statusSerial.addProperty("unavailable_error", aggregatedStat.getStatusUnavailableError());
        statusSerial.addProperty("other_error", aggregatedStat.getStatusOtherError());
        invocation.add("status_serial", statusSerial);
        // 获取调用耗时信息
        JsonObject duration = new JsonObject();
        // Duration buckets are copied one to one. The bucket edges exist only in these key names
        // and in the getter names, so the two must change together.
        duration.addProperty("avg_ms", aggregatedStat.getAvgDuration());
        duration.addProperty("sum_ms", aggregatedStat.getSumDuration());
        duration.addProperty("range_50_ms", aggregatedStat.getDurationRange_50_ms());
        duration.addProperty("range_50_100_ms", aggregatedStat.getDurationRange_50_100_ms());
        duration.addProperty("range_100_200_ms", aggregatedStat.getDurationRange_100_200_ms());
        duration.addProperty("range_200_300_ms", aggregatedStat.getDurationRange_200_300_ms());
        duration.addProperty("range_300_400_ms", aggregatedStat.getDurationRange_300_400_ms());
        duration.addProperty("range_400_500_ms", aggregatedStat.getDurationRange_400_500_ms());
        duration.addProperty("range_500_800_ms", aggregatedStat.getDurationRange_500_800_ms());
        duration.addProperty("range_800_1200_ms", aggregatedStat.getDurationRange_800_1200_ms());
        duration.addProperty("range_1200_1600_ms", aggregatedStat.getDurationRange_1200_1600_ms());
        duration.addProperty("range_1600_2000_ms", aggregatedStat.getDurationRange_1600_2000_ms());
        duration.addProperty("range_2000_ms", aggregatedStat.getDurationRange_2000_ms());
        invocation.add("duration", duration);
        json.add("invocation", invocation);
        // 获取其他信息
        if (aggregatedStat.getTags().size() > 0) {
            // tags is written only when the map has entries. Every value becomes a string, with a
            // null value written as an empty string.
            JsonObject tags = new JsonObject();
            for (Iterator<Map.Entry<String, Object>> it = aggregatedStat.getTags().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> entry = it.next();
                String s;
                if (entry.getValue() == null) {
                    s = "";
                } else {
                    s = entry.getValue().toString();
                }
                tags.addProperty(entry.getKey(), s);
            }
            json.add("tags", tags);
        }
        // Gson's toString gives compact JSON on a single line, without pretty printing.
        return json.toString();
    }
}
