/*
 * Writes the previous minute's aggregated invocation stats to a dedicated log file, one JSON line
 * per stat. On class load, InvocationStatReporterManager first attaches a file handler to the
 * java.util.logging logger named after this class, and then that logger is kept. Each instance
 * schedules a job that runs once a minute. The job asks the shared aggregation for the stats of
 * the last complete minute, converts each one with parseToJson and passes it to report.
 */
package com.tencent.tsf.atom.monitor.invocation.reporter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.tsf.femas.common.util.CollectionUtil;
import org.springframework.tsf.core.util.NamedThreadFactory;
import com.tencent.tsf.femas.common.util.TimeUtil;
import com.tencent.tsf.atom.monitor.StatReporter;
import com.tencent.tsf.atom.monitor.invocation.InvocationStatAggregation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class InvocationStatReporter implements StatReporter {
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(InvocationStatReporter.class);

	/**
	 * Each reporter gets its own single-thread scheduler, so every constructed instance runs its
	 * own reporting job.
	 */
	private final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("DubboInvocationStatReporter", true));

	private static final java.util.logging.Logger invacationStatLogger;
	static{
		InvocationStatReporterManager.setLogger();
		invacationStatLogger = java.util.logging.Logger.getLogger(InvocationStatReporter.class.getName());
	}
	InvocationStatAggregation aggregation;

	public InvocationStatReporter(InvocationStatAggregation aggregation) {
		this.aggregation = aggregation;

		// The Throwable catch keeps the schedule alive, because a run that throws stops all later
		// runs of a fixed-delay schedule. The first run comes one minute after construction, and
		// each later run starts a minute after the previous one ends.
		scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					reportToLogFile();
				} catch (Throwable t) {
					logger.error("Unexpected exception occur at defer reportToLogFile, cause: " + t.getMessage(), t);
				}
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	@Override
	public void report(String s) {
		invacationStatLogger.info(s);
	}

	public void reportToLogFile() {

		// 报送上一分钟的数据
		Long timestampSec = TimeUtil.currentTimeMillis()/1000;
		// Rounds down to the start of the current minute and then steps back one minute. For
		// example, 1,000,000,123 ms gives 1,000,000 s; taking off the 40 s remainder gives
		// 999,960, and subtracting 60 gives 999,900, the start of the previous full minute.
		Long timestampMin = timestampSec - timestampSec % 60;
		timestampMin = timestampMin - 60;

		logger.debug("[TSF Monitor] Invocation Stat Reporter : Start to report stat of timestamp(min) :" + timestampMin);
		// Only stats keyed by that single minute are requested from the aggregation.
		List<InvocationStatAggregation.AggregatedStat> aggregatedStats = aggregation.getAggregatedStatListByTimestamp(timestampMin);
		if(CollectionUtil.isEmpty(aggregatedStats)){
			logger.debug("[TSF Monitor] Invocation Stat Reporter : No aggregated stats found of timestamp(min) :" + timestampMin);

		}
		else{
			logger.debug("[TSF Monitor] Invocation Stat Reporter : " + aggregatedStats.size() +  "; aggregated stats found of timestamp(min) :" + timestampMin);

			for (InvocationStatAggregation.AggregatedStat aggregatedStat: aggregatedStats) {
					String json = parseToJson(aggregatedStat);
					this.report(json);
					logger.debug("[TSF Monitor] Invocation Stat Reporter : Report invocation monitor log [{ " + json + "}] to file of timestamp(min) :" + timestampMin);
			}
		}

	}


	/**
	 * Builds a nested JSON object with category, kind, timestamp and period, optional local and
	 * remote endpoints, and an invocation section. That section holds the total amount, per-code
	 * counts, status classes and duration figures.
	 */
	private static String parseToJson(InvocationStatAggregation.AggregatedStat aggregatedStat){

		JsonObject object = new JsonObject();

		object.addProperty("category", aggregatedStat.getCategory().toString());

		object.addProperty("kind", aggregatedStat.getKind().toString());

		object.addProperty("timestamp", aggregatedStat.getTimestamp());

		object.addProperty("period", aggregatedStat.getPeriod());


		// local

		if(null != aggregatedStat.getLocal() && null != aggregatedStat.getLocal().getServiceName() && null != aggregatedStat.getLocal().getInterfaceName()){
			JsonObject local = new JsonObject();

			local.addProperty("service", aggregatedStat.getLocal().getServiceName());

			local.addProperty("interface", aggregatedStat.getLocal().getInterfaceName());

			object.add("local", local);
		}

		// remote
		if(null != aggregatedStat.getRemote() && null != aggregatedStat.getRemote().getServiceName() && null != aggregatedStat.getRemote().getInterfaceName()){
			JsonObject remote = new JsonObject();

			remote.addProperty("service", aggregatedStat.getRemote().getServiceName());

			remote.addProperty("interface", aggregatedStat.getRemote().getInterfaceName());

			object.add("remote", remote);
		}


		// invocation
		JsonObject invocation = new JsonObject();

		invocation.addProperty("sum_amount", aggregatedStat.getAmount());

		// invocation.status_code
		JsonArray status = new JsonArray();
		// One array element is added per code entry, so an empty map gives an empty array.
		for (Map.Entry<String, Long> entry : aggregatedStat.getCode().entrySet()) {
			JsonObject code = new JsonObject();
			code.addProperty("code", entry.getKey());
			code.addProperty("amount", entry.getValue());
			status.add(code);
		}
		invocation.add("status_code", status);
		// invocation.status_serial
		JsonObject statusSerial = new JsonObject();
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

		// invocation.duration
		JsonObject duration = new JsonObject();
		// Rounds to two decimals: 12.3456 becomes 1234.56, which rounds to 1235, which divides
		// back to 12.35.
		duration.addProperty("avg_ms",  Math.round(aggregatedStat.getAvgDuration().doubleValue() * 100) / 100d);
		duration.addProperty("sum_ms",  Math.round(aggregatedStat.getSumDuration().doubleValue() * 100) / 100d);
		// The bucket counts are copied as they are, under keys that mirror their getter names.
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

		object.add("invocation", invocation);

		return object.toString();
	}

}
