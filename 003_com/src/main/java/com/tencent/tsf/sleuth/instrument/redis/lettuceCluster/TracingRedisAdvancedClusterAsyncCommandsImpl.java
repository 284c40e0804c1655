/*
 * Wraps a Lettuce cluster async command object so that each Redis call it forwards is recorded as
 * a Brave client span. Every traced method builds a span with preparedSpan, which also writes the
 * span name into the current TSF tracing context, and then calls the method of the same name on
 * the wrapped delegate. Methods returning a RedisFuture pass the delegate's future to
 * prepareRedisFuture, which starts the span and finishes it when the future completes. Methods
 * returning a plain value, an AsyncCommand or nothing keep the span in scope around the delegate
 * call and finish it in a finally block. Both paths tag resultStatus as success or error.
 */
package com.tencent.tsf.sleuth.instrument.redis.lettuceCluster;

import brave.Span;
import brave.Tracer;

import com.tencent.tsf.sleuth.context.TsfTracingContext;
import com.tencent.tsf.sleuth.context.TsfTracingContextHolder;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.BitFieldArgs;
import io.lettuce.core.GeoArgs;
import io.lettuce.core.GeoCoordinates;
import io.lettuce.core.GeoRadiusStoreArgs;
import io.lettuce.core.GeoWithin;
import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.KillArgs;
import io.lettuce.core.Limit;
import io.lettuce.core.MapScanCursor;
import io.lettuce.core.MigrateArgs;
import io.lettuce.core.Range;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanCursor;
import io.lettuce.core.ScoredValue;
import io.lettuce.core.ScoredValueScanCursor;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.SetArgs;
import io.lettuce.core.SortArgs;
import io.lettuce.core.StreamScanCursor;
import io.lettuce.core.TransactionResult;
import io.lettuce.core.Value;
import io.lettuce.core.ValueScanCursor;
import io.lettuce.core.ZAddArgs;
import io.lettuce.core.ZStoreArgs;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.cluster.RedisAdvancedClusterAsyncCommandsImpl;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.AsyncNodeSelection;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.output.CommandOutput;
import io.lettuce.core.output.KeyStreamingChannel;
import io.lettuce.core.output.KeyValueStreamingChannel;
import io.lettuce.core.output.ScoredValueStreamingChannel;
import io.lettuce.core.output.ValueStreamingChannel;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandType;
import io.lettuce.core.protocol.ProtocolKeyword;
import io.lettuce.core.protocol.RedisCommand;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.cloud.sleuth.internal.SpanNameUtil;

/**
 * Extends AbstractRedisAsyncCommands and implements RedisAdvancedClusterAsyncCommands, so it can
 * stand wherever the cluster async API is expected. All but five overrides forward to the delegate
 * field instead of using the inherited implementation; the exceptions are the four read-only geo
 * radius variants and selectAsync, which call super. K and V follow the codec given to the
 * constructor.
 */
public class TracingRedisAdvancedClusterAsyncCommandsImpl<K, V> extends AbstractRedisAsyncCommands<K, V> implements
        RedisAdvancedClusterAsyncCommands<K, V> {

    /**
     * Prepended to every method name before the lower-hyphen conversion, so all span names share a
     * first segment; for example Redis. plus clientGetname becomes redis.client-getname.
     */
    private static final String PREFIX = "Redis.";

    /**
     * Brave tracer used in two ways: nextSpan in preparedSpan picks the current span as parent,
     * and the synchronous wrappers use withSpanInScope to make the new span current while the
     * delegate runs.
     */
    private final Tracer tracer;
    /**
     * Delegate that performs every traced command; each wrapper calls the method of the same name
     * on it. It is assigned once in the constructor and never replaced, so all traced calls share
     * one underlying command object and its connection.
     */
    private final RedisAdvancedClusterAsyncCommandsImpl targetRedisAdvancedClusterAsyncCommands;

    /**
     * Supplies the host and port that preparedSpan records as the remote endpoint of every span.
     * These are configured values read on each call, not the address of the cluster node that
     * actually served a command.
     */
    private RedisProperties redisProperties;

    /**
     * The connection and codec go to the base class, which makes this object a working command
     * object in its own right. That inherited behavior is used only by the five overrides that
     * call super; every traced method ignores it and goes through the delegate instead, so both
     * connections must be usable if either kind of method is called.
     */
    public TracingRedisAdvancedClusterAsyncCommandsImpl(StatefulConnection<K, V> connection, RedisAdvancedClusterAsyncCommandsImpl redisAdvancedClusterAsyncCommands, RedisCodec<K, V> codec, Tracer tracer, RedisProperties redisProperties) {
        super(connection, codec);
        this.tracer = tracer;
        this.targetRedisAdvancedClusterAsyncCommands = redisAdvancedClusterAsyncCommands;
        this.redisProperties = redisProperties;
    }

    /**
     * Pattern shared by every RedisFuture method: build the span, call the delegate, then hand the
     * future and span to prepareRedisFuture. The delegate runs while the arguments are evaluated,
     * so it has already returned its future before the span is started. The double cast is needed
     * because RedisFuture<String> and RedisFuture<Long> are inconvertible types; going through raw
     * RedisFuture turns it into an unchecked cast that changes nothing at runtime.
     */
    @Override
    public RedisFuture<Long> append(K key, V value) {
        Span span = preparedSpan("append");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.append(key, value), span);
    }

    /**
     * Already typed RedisFuture<String>, the same type the helper uses, so the result is returned
     * with no cast at all; span name redis.asking.
     */
    @Override
    public RedisFuture<String> asking() {
        Span span = preparedSpan("asking");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.asking(), span);
    }

    /**
     * Synchronous pattern used by every method that does not return a RedisFuture: the span
     * measures only how long the delegate call takes, and its tags and finish are written before
     * this method returns or rethrows. Span name redis.auth.
     */
    @Override
    public String auth(String password) {
        // Records whether the catch block ran, because finally executes on both paths and must not
        // add a success tag to a span already tagged error.
        boolean hasException = false;
        Span span = preparedSpan("auth");
        // span.start() returns the same span, so starting and scoping happen in one expression.
        // While the try body runs the span is current, so anything the delegate traces on this
        // thread becomes its child; the scope is closed before catch and finally run.
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.auth(password);
        } catch (Exception ex){
            hasException = true;
            // Same key and values as the completion callback in setCompleteAction, so spans from
            // the synchronous and the future-based paths can be filtered on one tag.
            span.tag("resultStatus", "error");
            // Attaches the exception to the span as its error; the exception itself is then
            // rethrown unchanged, so callers see exactly what the delegate threw.
            span.error(ex);
            throw ex;
        } finally {
            // Reached after a normal return as well; with hasException still false, a call that
            // returned is tagged success just before the span is finished.
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            // Finishing in finally reports the span whether the delegate returned or threw, and
            // only after the status tag is in place.
            span.finish();
        }
    }

    /**
     * Though the delegate returns an AsyncCommand that completes later, this uses the synchronous
     * pattern: the span is finished as soon as the command object comes back, so its duration and
     * success tag describe issuing AUTH, not the server's reply. Span name redis.auth-async.
     */
    @Override
    public AsyncCommand<K, V, String> authAsync(char[] password) {
        boolean hasException = false;
        Span span = preparedSpan("authAsync");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.authAsync(password);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * The span closes when the future for BGREWRITEAOF completes, which is the server's
     * acknowledgement, not the end of the background rewrite; name redis.bgrewriteaof.
     */
    @Override
    public RedisFuture<String> bgrewriteaof() {
        Span span = preparedSpan("bgrewriteaof");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bgrewriteaof(), span);
    }

    /**
     * As with bgrewriteaof, the traced interval ends with the reply that acknowledges the
     * background save, so a long save does not lengthen this span.
     */
    @Override
    public RedisFuture<String> bgsave() {
        Span span = preparedSpan("bgsave");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bgsave(), span);
    }

    /**
     * Long result, cast through raw RedisFuture. Both bitcount overloads produce the span name
     * redis.bitcount, so in a trace the ranged form cannot be told apart from the whole-string
     * count.
     */
    @Override
    public RedisFuture<Long> bitcount(K key) {
        Span span = preparedSpan("bitcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitcount(key), span);
    }

    /**
     * start and end are forwarded unchanged; neither is recorded on the span, which carries only
     * the method name and endpoint.
     */
    @Override
    public RedisFuture<Long> bitcount(K key, long start, long end) {
        Span span = preparedSpan("bitcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitcount(key,start,end), span);
    }

    /**
     * A List<Long> future still travels through the String-typed helper; the cast back only
     * restores the interface's declared type and does not inspect the list.
     */
    @Override
    public RedisFuture<List<Long>> bitfield(K key, BitFieldArgs bitFieldArgs) {
        Span span = preparedSpan("bitfield");
        return (RedisFuture<List<Long>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitfield(key,bitFieldArgs), span);
    }

    /**
     * Span names come from the Java method name, not the Redis command: bitopAnd becomes
     * redis.bitop-and, one hyphen before the capital A, while the keys array is forwarded as
     * given.
     */
    @Override
    public RedisFuture<Long> bitopAnd(K destination, K... keys) {
        Span span = preparedSpan("bitopAnd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitopAnd(destination,keys), span);
    }

    /**
     * redis.bitop-not; unlike the other three bitop wrappers it takes a single source key,
     * matching the one-operand form of BITOP NOT.
     */
    @Override
    public RedisFuture<Long> bitopNot(K destination, K source) {
        Span span = preparedSpan("bitopNot");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitopNot(destination,source), span);
    }

    /**
     * redis.bitop-or; the varargs keys array reaches the delegate as the same array object,
     * including an empty one.
     */
    @Override
    public RedisFuture<Long> bitopOr(K destination, K... keys) {
        Span span = preparedSpan("bitopOr");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitopOr(destination,keys), span);
    }

    /**
     * redis.bitop-xor, with the same Long cast and pass-through of destination and keys as the AND
     * and OR forms.
     */
    @Override
    public RedisFuture<Long> bitopXor(K destination, K... keys) {
        Span span = preparedSpan("bitopXor");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitopXor(destination,keys), span);
    }

    /**
     * All three bitpos overloads map to redis.bitpos; state, start and end are passed straight
     * through with no range checks here.
     */
    @Override
    public RedisFuture<Long> bitpos(K key, boolean state) {
        Span span = preparedSpan("bitpos");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitpos(key,state), span);
    }

    /**
     * Same span name as the other bitpos forms; only the argument list differs.
     */
    @Override
    public RedisFuture<Long> bitpos(K key, boolean state, long start) {
        Span span = preparedSpan("bitpos");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitpos(key,state,start), span);
    }

    @Override
    public RedisFuture<Long> bitpos(K key, boolean state, long start, long end) {
        Span span = preparedSpan("bitpos");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.bitpos(key,state,start,end), span);
    }

    /**
     * BLPOP can wait on the server up to the given timeout, and the span stays open until the
     * future completes, so a long span here usually measures that wait rather than server
     * slowness.
     */
    @Override
    public RedisFuture<KeyValue<K, V>> blpop(long timeout, K... keys) {
        Span span = preparedSpan("blpop");
        return (RedisFuture<KeyValue<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.blpop(timeout,keys), span);
    }

    /**
     * Same blocking behavior as blpop, so span length again includes time spent waiting for an
     * element; name redis.brpop.
     */
    @Override
    public RedisFuture<KeyValue<K, V>> brpop(long timeout, K... keys) {
        Span span = preparedSpan("brpop");
        return (RedisFuture<KeyValue<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.brpop(timeout,keys), span);
    }

    /**
     * Returns RedisFuture<V>. Because V is a type variable, a single unchecked cast from
     * RedisFuture<String> compiles, unlike the Long and List cases that need the raw intermediate
     * step. Blocks like the other blocking pops.
     */
    @Override
    public RedisFuture<V> brpoplpush(long timeout, K source, K destination) {
        Span span = preparedSpan("brpoplpush");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.brpoplpush(timeout,source,destination), span);
    }

    /**
     * Same single-cast form as for V, here with K: the connection name comes back typed as a key.
     * Span name redis.client-getname, one hyphen before the capital G.
     */
    @Override
    public RedisFuture<K> clientGetname() {
        Span span = preparedSpan("clientGetname");
        return (RedisFuture<K>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientGetname(), span);
    }

    /**
     * The two clientKill overloads share redis.client-kill; this one resolves to a String status,
     * the KillArgs form to a Long count, and neither the address nor the filters are recorded.
     */
    @Override
    public RedisFuture<String> clientKill(String addr) {
        Span span = preparedSpan("clientKill");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientKill(addr), span);
    }

    /**
     * Long result through the raw cast; the KillArgs object is forwarded untouched.
     */
    @Override
    public RedisFuture<Long> clientKill(KillArgs killArgs) {
        Span span = preparedSpan("clientKill");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientKill(killArgs), span);
    }

    /**
     * Plain String future; name redis.client-list.
     */
    @Override
    public RedisFuture<String> clientList() {
        Span span = preparedSpan("clientList");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientList(), span);
    }

    /**
     * The span closes when the server acknowledges CLIENT PAUSE, not when the pause expires, so
     * its length says nothing about the timeout passed in.
     */
    @Override
    public RedisFuture<String> clientPause(long timeout) {
        Span span = preparedSpan("clientPause");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientPause(timeout), span);
    }

    /**
     * The new name is forwarded as a key-typed value; redis.client-setname is recorded regardless
     * of the value.
     */
    @Override
    public RedisFuture<String> clientSetname(K name) {
        Span span = preparedSpan("clientSetname");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clientSetname(name), span);
    }

    /**
     * Cluster administration calls are traced exactly like data commands; name
     * redis.cluster-add-slots, and the slot numbers are not recorded.
     */
    @Override
    public RedisFuture<String> clusterAddSlots(int... slots) {
        Span span = preparedSpan("clusterAddSlots");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterAddSlots(slots), span);
    }

    /**
     * Each capital after the first adds one hyphen: clusterBumpepoch becomes
     * redis.cluster-bumpepoch because epoch is written in lower case.
     */
    @Override
    public RedisFuture<String> clusterBumpepoch() {
        Span span = preparedSpan("clusterBumpepoch");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterBumpepoch(), span);
    }

    /**
     * Redis.clusterCountFailureReports becomes redis.cluster-count-failure-reports: three capitals
     * after the first letter give three hyphens. Long result through the raw cast.
     */
    @Override
    public RedisFuture<Long> clusterCountFailureReports(String nodeId) {
        Span span = preparedSpan("clusterCountFailureReports");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterCountFailureReports(nodeId), span);
    }

    /**
     * Long result through the raw cast; the slot number is passed through and not placed on the
     * span.
     */
    @Override
    public RedisFuture<Long> clusterCountKeysInSlot(int slot) {
        Span span = preparedSpan("clusterCountKeysInSlot");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterCountKeysInSlot(slot), span);
    }

    /**
     * Mirror of clusterAddSlots under redis.cluster-del-slots; the varargs slot array is forwarded
     * as given.
     */
    @Override
    public RedisFuture<String> clusterDelSlots(int... slots) {
        Span span = preparedSpan("clusterDelSlots");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterDelSlots(slots), span);
    }

    /**
     * The force flag is not recorded, so forced and normal failovers produce identical spans.
     */
    @Override
    public RedisFuture<String> clusterFailover(boolean force) {
        Span span = preparedSpan("clusterFailover");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterFailover(force), span);
    }

    /**
     * Plain String future; name redis.cluster-flushslots.
     */
    @Override
    public RedisFuture<String> clusterFlushslots() {
        Span span = preparedSpan("clusterFlushslots");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterFlushslots(), span);
    }

    /**
     * nodeId is forwarded, not recorded; name redis.cluster-forget.
     */
    @Override
    public RedisFuture<String> clusterForget(String nodeId) {
        Span span = preparedSpan("clusterForget");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterForget(nodeId), span);
    }

    /**
     * Slot and count are forwarded unchanged; the List<K> future is cast back through the raw type
     * like the other collection results.
     */
    @Override
    public RedisFuture<List<K>> clusterGetKeysInSlot(int slot, int count) {
        Span span = preparedSpan("clusterGetKeysInSlot");
        return (RedisFuture<List<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterGetKeysInSlot(slot,count), span);
    }

    /**
     * Plain String future; name redis.cluster-info.
     */
    @Override
    public RedisFuture<String> clusterInfo() {
        Span span = preparedSpan("clusterInfo");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterInfo(), span);
    }

    /**
     * Long result for the computed slot, cast through the raw type.
     */
    @Override
    public RedisFuture<Long> clusterKeyslot(K key) {
        Span span = preparedSpan("clusterKeyslot");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterKeyslot(key), span);
    }

    /**
     * ip and port here name the node to meet; they play no part in the span, whose endpoint always
     * comes from redisProperties.
     */
    @Override
    public RedisFuture<String> clusterMeet(String ip, int port) {
        Span span = preparedSpan("clusterMeet");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterMeet(ip,port), span);
    }

    @Override
    public RedisFuture<String> clusterMyId() {
        Span span = preparedSpan("clusterMyId");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterMyId(), span);
    }

    /**
     * Plain String future; name redis.cluster-nodes.
     */
    @Override
    public RedisFuture<String> clusterNodes() {
        Span span = preparedSpan("clusterNodes");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterNodes(), span);
    }

    /**
     * nodeId is passed through; name redis.cluster-replicate.
     */
    @Override
    public RedisFuture<String> clusterReplicate(String nodeId) {
        Span span = preparedSpan("clusterReplicate");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterReplicate(nodeId), span);
    }

    /**
     * The hard flag is not recorded, so hard and soft resets produce identical spans.
     */
    @Override
    public RedisFuture<String> clusterReset(boolean hard) {
        Span span = preparedSpan("clusterReset");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterReset(hard), span);
    }

    /**
     * Plain String future; name redis.cluster-saveconfig.
     */
    @Override
    public RedisFuture<String> clusterSaveconfig() {
        Span span = preparedSpan("clusterSaveconfig");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSaveconfig(), span);
    }

    /**
     * configEpoch is passed through; name redis.cluster-set-config-epoch.
     */
    @Override
    public RedisFuture<String> clusterSetConfigEpoch(long configEpoch) {
        Span span = preparedSpan("clusterSetConfigEpoch");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSetConfigEpoch(configEpoch), span);
    }

    /**
     * The four clusterSetSlot wrappers get distinct names, redis.cluster-set-slot-importing,
     * -migrating, -node and -stable, because the variant is part of the Java method name.
     */
    @Override
    public RedisFuture<String> clusterSetSlotImporting(int slot, String nodeId) {
        Span span = preparedSpan("clusterSetSlotImporting");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSetSlotImporting(slot,nodeId), span);
    }

    /**
     * Migrating counterpart of the importing wrapper; slot and nodeId are forwarded, not recorded.
     */
    @Override
    public RedisFuture<String> clusterSetSlotMigrating(int slot, String nodeId) {
        Span span = preparedSpan("clusterSetSlotMigrating");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSetSlotMigrating(slot,nodeId), span);
    }

    /**
     * redis.cluster-set-slot-node; same String status handling as the other setSlot variants.
     */
    @Override
    public RedisFuture<String> clusterSetSlotNode(int slot, String nodeId) {
        Span span = preparedSpan("clusterSetSlotNode");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSetSlotNode(slot,nodeId), span);
    }

    /**
     * Takes only a slot; name redis.cluster-set-slot-stable.
     */
    @Override
    public RedisFuture<String> clusterSetSlotStable(int slot) {
        Span span = preparedSpan("clusterSetSlotStable");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSetSlotStable(slot), span);
    }

    /**
     * List<String> result, cast through the raw type; name redis.cluster-slaves.
     */
    @Override
    public RedisFuture<List<String>> clusterSlaves(String nodeId) {
        Span span = preparedSpan("clusterSlaves");
        return (RedisFuture<List<String>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSlaves(nodeId), span);
    }

    /**
     * The nested List<Object> reply is not inspected here; the cast only restores the declared
     * type.
     */
    @Override
    public RedisFuture<List<Object>> clusterSlots() {
        Span span = preparedSpan("clusterSlots");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.clusterSlots(), span);
    }

    /**
     * List<Object> result through the raw cast; name redis.command.
     */
    @Override
    public RedisFuture<List<Object>> command() {
        Span span = preparedSpan("command");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.command(), span);
    }

    /**
     * Long result through the raw cast; name redis.command-count.
     */
    @Override
    public RedisFuture<Long> commandCount() {
        Span span = preparedSpan("commandCount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.commandCount(), span);
    }

    /**
     * Both commandInfo overloads, by name strings or by CommandType values, are traced as
     * redis.command-info.
     */
    @Override
    public RedisFuture<List<Object>> commandInfo(String... commands) {
        Span span = preparedSpan("commandInfo");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.commandInfo(commands), span);
    }

    /**
     * Same name and cast as the String form; the CommandType array is forwarded as given.
     */
    @Override
    public RedisFuture<List<Object>> commandInfo(CommandType... commands) {
        Span span = preparedSpan("commandInfo");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.commandInfo(commands), span);
    }

    /**
     * Map results also need the raw double cast, since RedisFuture<String> and
     * RedisFuture<Map<String, String>> are inconvertible without it.
     */
    @Override
    public RedisFuture<Map<String, String>> configGet(String parameter) {
        Span span = preparedSpan("configGet");
        return (RedisFuture<Map<String, String>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.configGet(parameter), span);
    }

    /**
     * Plain String future; name redis.config-resetstat.
     */
    @Override
    public RedisFuture<String> configResetstat() {
        Span span = preparedSpan("configResetstat");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.configResetstat(), span);
    }

    /**
     * Plain String future; name redis.config-rewrite.
     */
    @Override
    public RedisFuture<String> configRewrite() {
        Span span = preparedSpan("configRewrite");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.configRewrite(), span);
    }

    /**
     * The parameter and value are not placed on the span; only redis.config-set and the endpoint
     * are recorded.
     */
    @Override
    public RedisFuture<String> configSet(String parameter, String value) {
        Span span = preparedSpan("configSet");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.configSet(parameter,value), span);
    }

    /**
     * Long result through the raw cast; name redis.dbsize.
     */
    @Override
    public RedisFuture<Long> dbsize() {
        Span span = preparedSpan("dbsize");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dbsize(), span);
    }

    /**
     * redis.debug-crash-and-recover; the boxed Long delay is passed through unchanged, including
     * null if the caller gives null.
     */
    @Override
    public RedisFuture<String> debugCrashAndRecover(Long delay) {
        Span span = preparedSpan("debugCrashAndRecover");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugCrashAndRecover(delay), span);
    }

    /**
     * db index forwarded, not recorded; name redis.debug-htstats.
     */
    @Override
    public RedisFuture<String> debugHtstats(int db) {
        Span span = preparedSpan("debugHtstats");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugHtstats(db), span);
    }

    /**
     * Plain String future; name redis.debug-object.
     */
    @Override
    public RedisFuture<String> debugObject(K key) {
        Span span = preparedSpan("debugObject");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugObject(key), span);
    }

    /**
     * Void delegate call wrapped in the synchronous pattern: with no future to watch, success only
     * means the call returned without throwing.
     */
    @Override
    public void debugOom() {
        boolean hasException = false;
        Span span = preparedSpan("debugOom");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.debugOom();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Plain String future; name redis.debug-reload.
     */
    @Override
    public RedisFuture<String> debugReload() {
        Span span = preparedSpan("debugReload");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugReload(), span);
    }

    /**
     * Same boxed-delay pass-through as debugCrashAndRecover; name redis.debug-restart.
     */
    @Override
    public RedisFuture<String> debugRestart(Long delay) {
        Span span = preparedSpan("debugRestart");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugRestart(delay), span);
    }

    /**
     * Plain String future; name redis.debug-sdslen.
     */
    @Override
    public RedisFuture<String> debugSdslen(K key) {
        Span span = preparedSpan("debugSdslen");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.debugSdslen(key), span);
    }

    /**
     * Same void, synchronous pattern as debugOom; name redis.debug-segfault.
     */
    @Override
    public void debugSegfault() {
        boolean hasException = false;
        Span span = preparedSpan("debugSegfault");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.debugSegfault();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Counter results are Long futures: decr, decrby, incr and incrby all pass through the raw
     * cast and record no key or amount.
     */
    @Override
    public RedisFuture<Long> decr(K key) {
        Span span = preparedSpan("decr");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.decr(key), span);
    }

    /**
     * amount is forwarded as given; name redis.decrby.
     */
    @Override
    public RedisFuture<Long> decrby(K key, long amount) {
        Span span = preparedSpan("decrby");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.decrby(key,amount), span);
    }

    /**
     * The varargs and Iterable overloads of del share redis.del; the keys are not recorded.
     */
    @Override
    public RedisFuture<Long> del(K... keys) {
        Span span = preparedSpan("del");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.del(keys), span);
    }

    /**
     * Iterable form of del; the same Long cast and span name as the varargs form.
     */
    @Override
    public RedisFuture<Long> del(Iterable<K> keys) {
        Span span = preparedSpan("del");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.del(keys), span);
    }

    /**
     * Returns a String directly, so it takes the synchronous pattern; the span's duration is that
     * of the delegate's digest call alone.
     */
    @Override
    public String digest(V script) {
        boolean hasException = false;
        Span span = preparedSpan("digest");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.digest(script);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Transaction commands multi, exec, discard and watch each produce an independent span;
     * nothing here links a multi span to its exec span beyond whatever parent the tracer had
     * current.
     */
    @Override
    public RedisFuture<String> discard() {
        Span span = preparedSpan("discard");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.discard(), span);
    }

    /**
     * All five dispatch overloads use the fixed name redis.dispatch, so the command keyword in
     * type is absent from the span name. T is a type variable, so one unchecked cast suffices.
     */
    @Override
    public <T> RedisFuture<T> dispatch(ProtocolKeyword type, CommandOutput<K, V, T> output) {
        Span span = preparedSpan("dispatch");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dispatch(type, output), span);
    }

    /**
     * Same as above with explicit CommandArgs, which are forwarded untouched.
     */
    @Override
    public <T> RedisFuture<T> dispatch(ProtocolKeyword type, CommandOutput<K, V, T> output, CommandArgs<K, V> args) {
        Span span = preparedSpan("dispatch");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dispatch(type, output, args), span);
    }

    /**
     * Overrides the base class's protected dispatch, so any inherited code in this object that
     * calls it is sent to the delegate with a redis.dispatch span instead of running on this
     * object's own connection.
     */
    @Override
    protected <T> RedisFuture<T> dispatch(CommandType type, CommandOutput<K, V, T> output) {
        Span span = preparedSpan("dispatch");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dispatch(type, output), span);
    }

    /**
     * Protected overload with CommandArgs, redirected to the delegate in the same way.
     */
    @Override
    protected <T> RedisFuture<T> dispatch(CommandType type, CommandOutput<K, V, T> output, CommandArgs<K, V> args) {
        Span span = preparedSpan("dispatch");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dispatch(type, output, args), span);
    }

    /**
     * Returns an AsyncCommand rather than a RedisFuture, so it uses the synchronous pattern and
     * the span ends when dispatch returns, before the command's reply arrives.
     */
    @Override
    public <T> AsyncCommand<K, V, T> dispatch(RedisCommand<K, V, T> cmd) {
        boolean hasException = false;
        Span span = preparedSpan("dispatch");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.dispatch(cmd);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * DUMP's serialized byte[] result is cast back through the raw type; name redis.dump.
     */
    @Override
    public RedisFuture<byte[]> dump(K key) {
        Span span = preparedSpan("dump");
        return (RedisFuture<byte[]>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.dump(key), span);
    }

    /**
     * Single unchecked cast to RedisFuture<V>; the echoed value is not recorded.
     */
    @Override
    public RedisFuture<V> echo(V msg) {
        Span span = preparedSpan("echo");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.echo(msg), span);
    }

    /**
     * Script text and keys stay off the span; all eval overloads share redis.eval, and the result
     * type T needs only a single cast.
     */
    @Override
    public <T> RedisFuture<T> eval(String script, ScriptOutputType type, K... keys) {
        Span span = preparedSpan("eval");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.eval(script, type, keys), span);
    }

    /**
     * Keys-and-values form, forwarded with the same name and cast.
     */
    @Override
    public <T> RedisFuture<T> eval(String script, ScriptOutputType type, K[] keys, V... values) {
        Span span = preparedSpan("eval");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.eval(script, type, keys, values), span);
    }

    /**
     * evalsha overloads share redis.evalsha; the digest string is not recorded.
     */
    @Override
    public <T> RedisFuture<T> evalsha(String digest, ScriptOutputType type, K... keys) {
        Span span = preparedSpan("evalsha");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.evalsha(digest, type, keys), span);
    }

    /**
     * Keys-and-values form of evalsha, with the same name and cast.
     */
    @Override
    public <T> RedisFuture<T> evalsha(String digest, ScriptOutputType type, K[] keys, V... values) {
        Span span = preparedSpan("evalsha");
        return (RedisFuture<T>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.evalsha(digest, type, keys, values), span);
    }

    /**
     * TransactionResult future; resultStatus reflects only whether the future failed, not the
     * contents of the TransactionResult.
     */
    @Override
    public RedisFuture<TransactionResult> exec() {
        Span span = preparedSpan("exec");
        return (RedisFuture<TransactionResult>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.exec(), span);
    }

    /**
     * The varargs and Iterable overloads of exists share redis.exists and a Long result.
     */
    @Override
    public RedisFuture<Long> exists(K... keys) {
        Span span = preparedSpan("exists");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.exists(keys), span);
    }

    /**
     * Iterable form, same name and cast as the varargs form.
     */
    @Override
    public RedisFuture<Long> exists(Iterable<K> keys) {
        Span span = preparedSpan("exists");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.exists(keys), span);
    }

    /**
     * Boolean results also take the raw cast; the seconds value is not recorded.
     */
    @Override
    public RedisFuture<Boolean> expire(K key, long seconds) {
        Span span = preparedSpan("expire");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.expire(key,seconds), span);
    }

    /**
     * The Date and long timestamp overloads share redis.expireat.
     */
    @Override
    public RedisFuture<Boolean> expireat(K key, Date timestamp) {
        Span span = preparedSpan("expireat");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.expireat(key,timestamp), span);
    }

    /**
     * long timestamp form, forwarded unchanged.
     */
    @Override
    public RedisFuture<Boolean> expireat(K key, long timestamp) {
        Span span = preparedSpan("expireat");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.expireat(key,timestamp), span);
    }

    /**
     * Synchronous pattern around a void call; the span measures only the flush call, while
     * commands flushed here keep their own future-based spans if they were issued through this
     * wrapper.
     */
    @Override
    public void flushCommands() {
        boolean hasException = false;
        Span span = preparedSpan("flushCommands");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.flushCommands();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * flushall and flushallAsync get separate names, redis.flushall and redis.flushall-async, so
     * the blocking and background forms can be told apart in traces.
     */
    @Override
    public RedisFuture<String> flushall() {
        Span span = preparedSpan("flushall");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.flushall(), span);
    }

    /**
     * The capital A in Async yields the extra hyphen; String status, no cast.
     */
    @Override
    public RedisFuture<String> flushallAsync() {
        Span span = preparedSpan("flushallAsync");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.flushallAsync(), span);
    }

    /**
     * Plain String future; name redis.flushdb.
     */
    @Override
    public RedisFuture<String> flushdb() {
        Span span = preparedSpan("flushdb");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.flushdb(), span);
    }

    /**
     * redis.flushdb-async, the background counterpart of flushdb.
     */
    @Override
    public RedisFuture<String> flushdbAsync() {
        Span span = preparedSpan("flushdbAsync");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.flushdbAsync(), span);
    }

    /**
     * Both geoadd overloads share redis.geoadd; longitude, latitude and member are forwarded
     * unchanged.
     */
    @Override
    public RedisFuture<Long> geoadd(K key, double longitude, double latitude, V member) {
        Span span = preparedSpan("geoadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.geoadd(key,longitude,latitude,member), span);
    }

    /**
     * The Object... form forwards the mixed longitude, latitude and member array without checking
     * its shape.
     */
    @Override
    public RedisFuture<Long> geoadd(K key, Object... lngLatMember) {
        Span span = preparedSpan("geoadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.geoadd(key,lngLatMember), span);
    }

    /**
     * Double result, cast through raw RedisFuture like Long and Boolean; the unit is forwarded,
     * not recorded.
     */
    @Override
    public RedisFuture<Double> geodist(K key, V from, V to, GeoArgs.Unit unit) {
        Span span = preparedSpan("geodist");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.geodist(key,from,to,unit), span);
    }

    /**
     * List<Value<String>> result, one entry per member, restored by the raw cast.
     */
    @Override
    public RedisFuture<List<Value<String>>> geohash(K key, V... members) {
        Span span = preparedSpan("geohash");
        return (RedisFuture<List<Value<String>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.geohash(key,members), span);
    }

    /**
     * List<GeoCoordinates> result through the raw cast; name redis.geopos.
     */
    @Override
    public RedisFuture<List<GeoCoordinates>> geopos(K key, V... members) {
        Span span = preparedSpan("geopos");
        return (RedisFuture<List<GeoCoordinates>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.geopos(key,members), span);
    }

    /**
     * The three georadius overloads differ in result type, Set<V>, List<GeoWithin<V>> and Long for
     * the store form, but share redis.georadius; each cast matches its own declared type.
     */
    @Override
    public RedisFuture<Set<V>> georadius(K key, double longitude, double latitude, double distance, GeoArgs.Unit unit) {
        Span span = preparedSpan("georadius");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadius(key,longitude,latitude,distance,unit), span);
    }

    /**
     * GeoArgs form returning List<GeoWithin<V>>; same name as the other two.
     */
    @Override
    public RedisFuture<List<GeoWithin<V>>> georadius(K key, double longitude, double latitude, double distance, GeoArgs.Unit unit, GeoArgs geoArgs) {
        Span span = preparedSpan("georadius");
        return (RedisFuture<List<GeoWithin<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadius(key,longitude,latitude,distance,unit,geoArgs), span);
    }

    /**
     * Store form: resolves to a Long count and forwards the GeoRadiusStoreArgs untouched.
     */
    @Override
    public RedisFuture<Long> georadius(K key, double longitude, double latitude, double distance, GeoArgs.Unit unit, GeoRadiusStoreArgs<K> geoRadiusStoreArgs) {
        Span span = preparedSpan("georadius");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadius(key,longitude,latitude,distance,unit,geoRadiusStoreArgs), span);
    }

    /**
     * Unlike the public methods, this read-only variant creates no span and calls the base
     * implementation, which works on the connection passed to super in the constructor rather than
     * on the delegate.
     */
    @Override
    protected RedisFuture<Set<V>> georadius_ro(K key, double longitude, double latitude, double distance, GeoArgs.Unit unit) {
        return super.georadius_ro(key, longitude, latitude, distance, unit);
    }

    /**
     * Same untraced super call as the other georadius_ro overload, here with GeoArgs.
     */
    @Override
    protected RedisFuture<List<GeoWithin<V>>> georadius_ro(K key, double longitude, double latitude, double distance, GeoArgs.Unit unit, GeoArgs geoArgs) {
        return super.georadius_ro(key, longitude, latitude, distance, unit, geoArgs);
    }

    /**
     * Mirrors georadius with a member as the center; the three overloads share
     * redis.georadiusbymember.
     */
    @Override
    public RedisFuture<Set<V>> georadiusbymember(K key, V member, double distance, GeoArgs.Unit unit) {
        Span span = preparedSpan("georadiusbymember");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadiusbymember(key,member,distance,unit), span);
    }

    /**
     * GeoArgs form returning List<GeoWithin<V>>.
     */
    @Override
    public RedisFuture<List<GeoWithin<V>>> georadiusbymember(K key, V member, double distance, GeoArgs.Unit unit, GeoArgs geoArgs) {
        Span span = preparedSpan("georadiusbymember");
        return (RedisFuture<List<GeoWithin<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadiusbymember(key,member,distance,unit,geoArgs), span);
    }

    /**
     * Store form, resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> georadiusbymember(K key, V member, double distance, GeoArgs.Unit unit, GeoRadiusStoreArgs<K> geoRadiusStoreArgs) {
        Span span = preparedSpan("georadiusbymember");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.georadiusbymember(key,member,distance,unit,geoRadiusStoreArgs), span);
    }

    /**
     * Untraced like georadius_ro: goes to the base class and this object's own connection, not to
     * the delegate.
     */
    @Override
    protected RedisFuture<Set<V>> georadiusbymember_ro(K key, V member, double distance, GeoArgs.Unit unit) {
        return super.georadiusbymember_ro(key, member, distance, unit);
    }

    /**
     * GeoArgs variant of the same untraced base call.
     */
    @Override
    protected RedisFuture<List<GeoWithin<V>>> georadiusbymember_ro(K key, V member, double distance, GeoArgs.Unit unit, GeoArgs geoArgs) {
        return super.georadiusbymember_ro(key, member, distance, unit, geoArgs);
    }

    /**
     * Value reads such as get, getrange and getset return RedisFuture<V>, so a single unchecked
     * cast suffices; the key is not recorded.
     */
    @Override
    public RedisFuture<V> get(K key) {
        Span span = preparedSpan("get");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.get(key), span);
    }

    /**
     * Synchronous pattern; returns the delegate's StatefulConnection, so commands issued through
     * that connection bypass this wrapper and get no span from it.
     */
    @Override
    public StatefulConnection<K, V> getConnection() {
        boolean hasException = false;
        Span span = preparedSpan("getConnection");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.getConnection();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Long result through the raw cast; name redis.getbit.
     */
    @Override
    public RedisFuture<Long> getbit(K key, long offset) {
        Span span = preparedSpan("getbit");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.getbit(key,offset), span);
    }

    /**
     * RedisFuture<V> with a single cast; start and end are forwarded unchanged.
     */
    @Override
    public RedisFuture<V> getrange(K key, long start, long end) {
        Span span = preparedSpan("getrange");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.getrange(key,start,end), span);
    }

    /**
     * RedisFuture<V> with a single cast; the old value resolves the future, the new one is not
     * recorded.
     */
    @Override
    public RedisFuture<V> getset(K key, V value) {
        Span span = preparedSpan("getset");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.getset(key,value), span);
    }

    /**
     * Long result through the raw cast; the fields array is forwarded as given.
     */
    @Override
    public RedisFuture<Long> hdel(K key, K... fields) {
        Span span = preparedSpan("hdel");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hdel(key,fields), span);
    }

    /**
     * Boolean result through the raw cast; name redis.hexists.
     */
    @Override
    public RedisFuture<Boolean> hexists(K key, K field) {
        Span span = preparedSpan("hexists");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hexists(key,field), span);
    }

    /**
     * RedisFuture<V> with a single cast; name redis.hget.
     */
    @Override
    public RedisFuture<V> hget(K key, K field) {
        Span span = preparedSpan("hget");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hget(key,field), span);
    }

    /**
     * The map form resolves to Map<K, V>; the streaming-channel overload below resolves to a Long
     * count while entries go to the channel. Both use redis.hgetall.
     */
    @Override
    public RedisFuture<Map<K, V>> hgetall(K key) {
        Span span = preparedSpan("hgetall");
        return (RedisFuture<Map<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hgetall(key), span);
    }

    /**
     * Streaming form: the span still ends when the future completes, after all entries have been
     * handed to the channel by the delegate's output.
     */
    @Override
    public RedisFuture<Long> hgetall(KeyValueStreamingChannel<K, V> channel, K key) {
        Span span = preparedSpan("hgetall");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hgetall(channel,key), span);
    }

    /**
     * Long result through the raw cast; name redis.hincrby.
     */
    @Override
    public RedisFuture<Long> hincrby(K key, K field, long amount) {
        Span span = preparedSpan("hincrby");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hincrby(key,field,amount), span);
    }

    /**
     * Double result through the raw cast; name redis.hincrbyfloat, with no hyphens because every
     * letter after the first is lower case.
     */
    @Override
    public RedisFuture<Double> hincrbyfloat(K key, K field, double amount) {
        Span span = preparedSpan("hincrbyfloat");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hincrbyfloat(key,field,amount), span);
    }

    /**
     * List<K> result; the streaming overload below shares redis.hkeys.
     */
    @Override
    public RedisFuture<List<K>> hkeys(K key) {
        Span span = preparedSpan("hkeys");
        return (RedisFuture<List<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hkeys(key), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> hkeys(KeyStreamingChannel<K> channel, K key) {
        Span span = preparedSpan("hkeys");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hkeys(channel,key), span);
    }

    /**
     * Long result through the raw cast; name redis.hlen.
     */
    @Override
    public RedisFuture<Long> hlen(K key) {
        Span span = preparedSpan("hlen");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hlen(key), span);
    }

    /**
     * List<KeyValue<K, V>> result through the raw cast; both hmget overloads share redis.hmget.
     */
    @Override
    public RedisFuture<List<KeyValue<K, V>>> hmget(K key, K... fields) {
        Span span = preparedSpan("hmget");
        return (RedisFuture<List<KeyValue<K, V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hmget(key,fields), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> hmget(KeyValueStreamingChannel<K, V> channel, K key, K... fields) {
        Span span = preparedSpan("hmget");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hmget(channel,key,fields), span);
    }

    /**
     * String status future, so no cast is needed; the map's size and contents are not recorded.
     */
    @Override
    public RedisFuture<String> hmset(K key, Map<K, V> map) {
        Span span = preparedSpan("hmset");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hmset(key,map), span);
    }

    /**
     * Eight hscan overloads share redis.hscan. Each call traces one cursor step, so iterating a
     * large hash yields one span per call.
     */
    @Override
    public RedisFuture<MapScanCursor<K, V>> hscan(K key) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<MapScanCursor<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(key), span);
    }

    /**
     * ScanArgs form, forwarded untouched.
     */
    @Override
    public RedisFuture<MapScanCursor<K, V>> hscan(K key, ScanArgs scanArgs) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<MapScanCursor<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(key,scanArgs), span);
    }

    /**
     * Continues from the given cursor; the cursor is forwarded as given.
     */
    @Override
    public RedisFuture<MapScanCursor<K, V>> hscan(K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<MapScanCursor<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(key,scanCursor,scanArgs), span);
    }

    /**
     * Cursor-only form of the same step.
     */
    @Override
    public RedisFuture<MapScanCursor<K, V>> hscan(K key, ScanCursor scanCursor) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<MapScanCursor<K, V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(key,scanCursor), span);
    }

    /**
     * Streaming forms resolve to a StreamScanCursor, also cast through the raw type.
     */
    @Override
    public RedisFuture<StreamScanCursor> hscan(KeyValueStreamingChannel<K, V> channel, K key) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(channel,key), span);
    }

    /**
     * Streaming form with ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> hscan(KeyValueStreamingChannel<K, V> channel, K key, ScanArgs scanArgs) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(channel,key,scanArgs), span);
    }

    /**
     * Streaming form with cursor and ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> hscan(KeyValueStreamingChannel<K, V> channel, K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(channel,key,scanCursor,scanArgs), span);
    }

    /**
     * Streaming form with cursor only.
     */
    @Override
    public RedisFuture<StreamScanCursor> hscan(KeyValueStreamingChannel<K, V> channel, K key, ScanCursor scanCursor) {
        Span span = preparedSpan("hscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hscan(channel,key,scanCursor), span);
    }

    /**
     * Boolean future for hset; hsetnx follows the same shape under its own name.
     */
    @Override
    public RedisFuture<Boolean> hset(K key, K field, V value) {
        Span span = preparedSpan("hset");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hset(key,field,value), span);
    }

    /**
     * redis.hsetnx, Boolean result through the raw cast.
     */
    @Override
    public RedisFuture<Boolean> hsetnx(K key, K field, V value) {
        Span span = preparedSpan("hsetnx");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hsetnx(key,field,value), span);
    }

    /**
     * Long result through the raw cast; name redis.hstrlen.
     */
    @Override
    public RedisFuture<Long> hstrlen(K key, K field) {
        Span span = preparedSpan("hstrlen");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hstrlen(key,field), span);
    }

    /**
     * List<V> result; the streaming overload below shares redis.hvals.
     */
    @Override
    public RedisFuture<List<V>> hvals(K key) {
        Span span = preparedSpan("hvals");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hvals(key), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> hvals(ValueStreamingChannel<V> channel, K key) {
        Span span = preparedSpan("hvals");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.hvals(channel,key), span);
    }

    /**
     * Long result through the raw cast; name redis.incr.
     */
    @Override
    public RedisFuture<Long> incr(K key) {
        Span span = preparedSpan("incr");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.incr(key), span);
    }

    /**
     * amount forwarded as given; name redis.incrby.
     */
    @Override
    public RedisFuture<Long> incrby(K key, long amount) {
        Span span = preparedSpan("incrby");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.incrby(key,amount), span);
    }

    /**
     * Double result through the raw cast; name redis.incrbyfloat.
     */
    @Override
    public RedisFuture<Double> incrbyfloat(K key, double amount) {
        Span span = preparedSpan("incrbyfloat");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.incrbyfloat(key,amount), span);
    }

    /**
     * Both info overloads share redis.info; the section string is not recorded.
     */
    @Override
    public RedisFuture<String> info() {
        Span span = preparedSpan("info");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.info(), span);
    }

    /**
     * Section form, forwarded unchanged.
     */
    @Override
    public RedisFuture<String> info(String section) {
        Span span = preparedSpan("info");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.info(section), span);
    }

    /**
     * Even this connection-state check is traced as a Redis client span with the configured
     * endpoint, using the synchronous pattern; name redis.is-open.
     */
    @Override
    public boolean isOpen() {
        boolean hasException = false;
        Span span = preparedSpan("isOpen");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.isOpen();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * keys and its streaming form share redis.keys; the pattern is not recorded.
     */
    @Override
    public RedisFuture<List<K>> keys(K pattern) {
        Span span = preparedSpan("keys");
        return (RedisFuture<List<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.keys(pattern), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> keys(KeyStreamingChannel<K> channel, K pattern) {
        Span span = preparedSpan("keys");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.keys(channel,pattern), span);
    }

    /**
     * Date result, restored through the raw cast; name redis.lastsave.
     */
    @Override
    public RedisFuture<Date> lastsave() {
        Span span = preparedSpan("lastsave");
        return (RedisFuture<Date>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lastsave(), span);
    }

    /**
     * RedisFuture<V> with a single cast; index forwarded as given.
     */
    @Override
    public RedisFuture<V> lindex(K key, long index) {
        Span span = preparedSpan("lindex");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lindex(key,index), span);
    }

    /**
     * Long result; the before flag, pivot and value are forwarded, not recorded.
     */
    @Override
    public RedisFuture<Long> linsert(K key, boolean before, V pivot, V value) {
        Span span = preparedSpan("linsert");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.linsert(key,before,pivot,value), span);
    }

    /**
     * Long result through the raw cast; name redis.llen.
     */
    @Override
    public RedisFuture<Long> llen(K key) {
        Span span = preparedSpan("llen");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.llen(key), span);
    }

    /**
     * RedisFuture<V> with a single cast; name redis.lpop.
     */
    @Override
    public RedisFuture<V> lpop(K key) {
        Span span = preparedSpan("lpop");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lpop(key), span);
    }

    /**
     * Varargs values are passed through; lpush and lpushx get separate names.
     */
    @Override
    public RedisFuture<Long> lpush(K key, V... values) {
        Span span = preparedSpan("lpush");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lpush(key,values), span);
    }

    /**
     * redis.lpushx, with the same Long cast as lpush.
     */
    @Override
    public RedisFuture<Long> lpushx(K key, V... values) {
        Span span = preparedSpan("lpushx");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lpushx(key,values), span);
    }

    /**
     * List<V> result; the streaming overload below shares redis.lrange.
     */
    @Override
    public RedisFuture<List<V>> lrange(K key, long start, long stop) {
        Span span = preparedSpan("lrange");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lrange(key,start,stop), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> lrange(ValueStreamingChannel<V> channel, K key, long start, long stop) {
        Span span = preparedSpan("lrange");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lrange(channel,key,start,stop), span);
    }

    /**
     * Long result; count and value forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> lrem(K key, long count, V value) {
        Span span = preparedSpan("lrem");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lrem(key,count,value), span);
    }

    /**
     * Plain String future; name redis.lset.
     */
    @Override
    public RedisFuture<String> lset(K key, long index, V value) {
        Span span = preparedSpan("lset");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.lset(key,index,value), span);
    }

    /**
     * Plain String future; name redis.ltrim.
     */
    @Override
    public RedisFuture<String> ltrim(K key, long start, long stop) {
        Span span = preparedSpan("ltrim");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.ltrim(key,start,stop), span);
    }

    /**
     * Four mget overloads share redis.mget: two return a list of KeyValue, two stream to a channel
     * and return a Long count.
     */
    @Override
    public RedisFuture<List<KeyValue<K, V>>> mget(K... keys) {
        Span span = preparedSpan("mget");
        return (RedisFuture<List<KeyValue<K, V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.mget(keys), span);
    }

    /**
     * Iterable form of the list-returning mget.
     */
    @Override
    public RedisFuture<List<KeyValue<K, V>>> mget(Iterable<K> keys) {
        Span span = preparedSpan("mget");
        return (RedisFuture<List<KeyValue<K, V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.mget(keys), span);
    }

    /**
     * Streaming form with varargs keys.
     */
    @Override
    public RedisFuture<Long> mget(KeyValueStreamingChannel<K, V> channel, K... keys) {
        Span span = preparedSpan("mget");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.mget(channel,keys), span);
    }

    /**
     * Streaming form with an Iterable of keys.
     */
    @Override
    public RedisFuture<Long> mget(KeyValueStreamingChannel<K, V> channel, Iterable<K> keys) {
        Span span = preparedSpan("mget");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.mget(channel,keys), span);
    }

    /**
     * host and port here are the migration target, not the traced endpoint, which stays the
     * configured one.
     */
    @Override
    public RedisFuture<String> migrate(String host, int port, K key, int db, long timeout) {
        Span span = preparedSpan("migrate");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.migrate(host,port,key,db,timeout), span);
    }

    /**
     * MigrateArgs form, under the same redis.migrate name.
     */
    @Override
    public RedisFuture<String> migrate(String host, int port, int db, long timeout, MigrateArgs<K> migrateArgs) {
        Span span = preparedSpan("migrate");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.migrate(host,port,db,timeout,migrateArgs), span);
    }

    /**
     * Boolean result through the raw cast; the target db is not recorded.
     */
    @Override
    public RedisFuture<Boolean> move(K key, int db) {
        Span span = preparedSpan("move");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.move(key,db), span);
    }

    /**
     * Plain String future; the map is forwarded as given.
     */
    @Override
    public RedisFuture<String> mset(Map<K, V> map) {
        Span span = preparedSpan("mset");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.mset(map), span);
    }

    /**
     * Boolean result through the raw cast; name redis.msetnx.
     */
    @Override
    public RedisFuture<Boolean> msetnx(Map<K, V> map) {
        Span span = preparedSpan("msetnx");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.msetnx(map), span);
    }

    /**
     * Opens a transaction on the delegate; traced as its own redis.multi span.
     */
    @Override
    public RedisFuture<String> multi() {
        Span span = preparedSpan("multi");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.multi(), span);
    }

    /**
     * Plain String future; name redis.object-encoding.
     */
    @Override
    public RedisFuture<String> objectEncoding(K key) {
        Span span = preparedSpan("objectEncoding");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.objectEncoding(key), span);
    }

    /**
     * Long result; name redis.object-idletime.
     */
    @Override
    public RedisFuture<Long> objectIdletime(K key) {
        Span span = preparedSpan("objectIdletime");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.objectIdletime(key), span);
    }

    /**
     * Long result; name redis.object-refcount.
     */
    @Override
    public RedisFuture<Long> objectRefcount(K key) {
        Span span = preparedSpan("objectRefcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.objectRefcount(key), span);
    }

    /**
     * Boolean result through the raw cast; name redis.persist.
     */
    @Override
    public RedisFuture<Boolean> persist(K key) {
        Span span = preparedSpan("persist");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.persist(key), span);
    }

    /**
     * Millisecond counterpart of expire; name redis.pexpire.
     */
    @Override
    public RedisFuture<Boolean> pexpire(K key, long milliseconds) {
        Span span = preparedSpan("pexpire");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pexpire(key,milliseconds), span);
    }

    /**
     * The Date and long timestamp overloads share redis.pexpireat.
     */
    @Override
    public RedisFuture<Boolean> pexpireat(K key, Date timestamp) {
        Span span = preparedSpan("pexpireat");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pexpireat(key,timestamp), span);
    }

    /**
     * long timestamp form, forwarded unchanged.
     */
    @Override
    public RedisFuture<Boolean> pexpireat(K key, long timestamp) {
        Span span = preparedSpan("pexpireat");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pexpireat(key,timestamp), span);
    }

    /**
     * Long result; the values array is forwarded as given.
     */
    @Override
    public RedisFuture<Long> pfadd(K key, V... values) {
        Span span = preparedSpan("pfadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pfadd(key,values), span);
    }

    /**
     * Long result; the keys array is forwarded as given.
     */
    @Override
    public RedisFuture<Long> pfcount(K... keys) {
        Span span = preparedSpan("pfcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pfcount(keys), span);
    }

    /**
     * Plain String future; name redis.pfmerge.
     */
    @Override
    public RedisFuture<String> pfmerge(K destkey, K... sourcekeys) {
        Span span = preparedSpan("pfmerge");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pfmerge(destkey,sourcekeys), span);
    }

    /**
     * The span measures PING from the moment the span is started to the reply, tagged success
     * unless the future fails.
     */
    @Override
    public RedisFuture<String> ping() {
        Span span = preparedSpan("ping");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.ping(), span);
    }

    /**
     * Plain String future; the millisecond expiry is not recorded.
     */
    @Override
    public RedisFuture<String> psetex(K key, long milliseconds, V value) {
        Span span = preparedSpan("psetex");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.psetex(key,milliseconds,value), span);
    }

    /**
     * Long result through the raw cast; name redis.pttl.
     */
    @Override
    public RedisFuture<Long> pttl(K key) {
        Span span = preparedSpan("pttl");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pttl(key), span);
    }

    /**
     * channel here is a pub/sub channel name of type K, unrelated to the streaming channels other
     * overloads take.
     */
    @Override
    public RedisFuture<Long> publish(K channel, V message) {
        Span span = preparedSpan("publish");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.publish(channel,message), span);
    }

    /**
     * List<K> result; both pubsubChannels overloads share redis.pubsub-channels.
     */
    @Override
    public RedisFuture<List<K>> pubsubChannels() {
        Span span = preparedSpan("pubsubChannels");
        return (RedisFuture<List<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pubsubChannels(), span);
    }

    /**
     * Pattern form, forwarded unchanged.
     */
    @Override
    public RedisFuture<List<K>> pubsubChannels(K channel) {
        Span span = preparedSpan("pubsubChannels");
        return (RedisFuture<List<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pubsubChannels(channel), span);
    }

    /**
     * Long result; name redis.pubsub-numpat.
     */
    @Override
    public RedisFuture<Long> pubsubNumpat() {
        Span span = preparedSpan("pubsubNumpat");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pubsubNumpat(), span);
    }

    /**
     * Map<K, Long> result cast through the raw type; name redis.pubsub-numsub.
     */
    @Override
    public RedisFuture<Map<K, Long>> pubsubNumsub(K... channels) {
        Span span = preparedSpan("pubsubNumsub");
        return (RedisFuture<Map<K, Long>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.pubsubNumsub(channels), span);
    }

    /**
     * Traced like any other command; the span closes whenever the quit future completes, normally
     * or with an error.
     */
    @Override
    public RedisFuture<String> quit() {
        Span span = preparedSpan("quit");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.quit(), span);
    }

    /**
     * K-typed result, so a single unchecked cast suffices; name redis.randomkey.
     */
    @Override
    public RedisFuture<K> randomkey() {
        Span span = preparedSpan("randomkey");
        return (RedisFuture<K>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.randomkey(), span);
    }

    /**
     * redis.read-only here versus redis.readonly for the node-selection method
     * readonly(Predicate), because the conversion puts a hyphen before the capital O.
     */
    @Override
    public RedisFuture<String> readOnly() {
        Span span = preparedSpan("readOnly");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.readOnly(), span);
    }

    /**
     * redis.read-write, the counterpart of readOnly.
     */
    @Override
    public RedisFuture<String> readWrite() {
        Span span = preparedSpan("readWrite");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.readWrite(), span);
    }

    /**
     * Plain String future; neither key is recorded.
     */
    @Override
    public RedisFuture<String> rename(K key, K newKey) {
        Span span = preparedSpan("rename");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.rename(key,newKey), span);
    }

    /**
     * Boolean result through the raw cast; name redis.renamenx.
     */
    @Override
    public RedisFuture<Boolean> renamenx(K key, K newKey) {
        Span span = preparedSpan("renamenx");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.renamenx(key,newKey), span);
    }

    /**
     * Synchronous pattern around a void call on the delegate; this method does not call super, so
     * it leaves this object's own base state alone.
     */
    @Override
    public void reset() {
        boolean hasException = false;
        Span span = preparedSpan("reset");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
              targetRedisAdvancedClusterAsyncCommands.reset();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * The serialized byte[] and ttl are forwarded as given; name redis.restore.
     */
    @Override
    public RedisFuture<String> restore(K key, long ttl, byte[] value) {
        Span span = preparedSpan("restore");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.restore(key,ttl,value), span);
    }

    /**
     * List<Object> result through the raw cast; name redis.role.
     */
    @Override
    public RedisFuture<List<Object>> role() {
        Span span = preparedSpan("role");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.role(), span);
    }

    /**
     * RedisFuture<V> with a single cast; name redis.rpop.
     */
    @Override
    public RedisFuture<V> rpop(K key) {
        Span span = preparedSpan("rpop");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.rpop(key), span);
    }

    /**
     * RedisFuture<V> with a single cast; name redis.rpoplpush.
     */
    @Override
    public RedisFuture<V> rpoplpush(K source, K destination) {
        Span span = preparedSpan("rpoplpush");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.rpoplpush(source,destination), span);
    }

    /**
     * Long result; values forwarded as given.
     */
    @Override
    public RedisFuture<Long> rpush(K key, V... values) {
        Span span = preparedSpan("rpush");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.rpush(key,values), span);
    }

    /**
     * redis.rpushx, same shape as rpush.
     */
    @Override
    public RedisFuture<Long> rpushx(K key, V... values) {
        Span span = preparedSpan("rpushx");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.rpushx(key,values), span);
    }

    /**
     * Long result; members forwarded as given.
     */
    @Override
    public RedisFuture<Long> sadd(K key, V... members) {
        Span span = preparedSpan("sadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sadd(key,members), span);
    }

    /**
     * SAVE completes only after the save finishes on the server, so this span covers the whole
     * save, unlike bgsave.
     */
    @Override
    public RedisFuture<String> save() {
        Span span = preparedSpan("save");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.save(), span);
    }

    /**
     * Eight scan overloads share redis.scan; each call traces one cursor step, and the cursor
     * passed in is forwarded unchanged.
     */
    @Override
    public RedisFuture<KeyScanCursor<K>> scan() {
        Span span = preparedSpan("scan");
        return (RedisFuture<KeyScanCursor<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(), span);
    }

    /**
     * ScanArgs form of the same step.
     */
    @Override
    public RedisFuture<KeyScanCursor<K>> scan(ScanArgs scanArgs) {
        Span span = preparedSpan("scan");
        return (RedisFuture<KeyScanCursor<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(scanArgs), span);
    }

    /**
     * Cursor and ScanArgs form.
     */
    @Override
    public RedisFuture<KeyScanCursor<K>> scan(ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("scan");
        return (RedisFuture<KeyScanCursor<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(scanCursor,scanArgs), span);
    }

    /**
     * Cursor-only form.
     */
    @Override
    public RedisFuture<KeyScanCursor<K>> scan(ScanCursor scanCursor) {
        Span span = preparedSpan("scan");
        return (RedisFuture<KeyScanCursor<K>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(scanCursor), span);
    }

    /**
     * Streaming forms resolve to a StreamScanCursor through the raw cast.
     */
    @Override
    public RedisFuture<StreamScanCursor> scan(KeyStreamingChannel<K> channel) {
        Span span = preparedSpan("scan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(channel), span);
    }

    /**
     * Streaming form with ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> scan(KeyStreamingChannel<K> channel, ScanArgs scanArgs) {
        Span span = preparedSpan("scan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(channel,scanArgs), span);
    }

    /**
     * Streaming form with cursor and ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> scan(KeyStreamingChannel<K> channel, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("scan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(channel,scanCursor,scanArgs), span);
    }

    /**
     * Streaming form with cursor only.
     */
    @Override
    public RedisFuture<StreamScanCursor> scan(KeyStreamingChannel<K> channel, ScanCursor scanCursor) {
        Span span = preparedSpan("scan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scan(channel,scanCursor), span);
    }

    /**
     * Long result through the raw cast; name redis.scard.
     */
    @Override
    public RedisFuture<Long> scard(K key) {
        Span span = preparedSpan("scard");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scard(key), span);
    }

    /**
     * List<Boolean> result, restored through the raw cast; the digests are not recorded.
     */
    @Override
    public RedisFuture<List<Boolean>> scriptExists(String... digests) {
        Span span = preparedSpan("scriptExists");
        return (RedisFuture<List<Boolean>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scriptExists(digests), span);
    }

    /**
     * Plain String future; name redis.script-flush.
     */
    @Override
    public RedisFuture<String> scriptFlush() {
        Span span = preparedSpan("scriptFlush");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scriptFlush(), span);
    }

    /**
     * Plain String future; name redis.script-kill.
     */
    @Override
    public RedisFuture<String> scriptKill() {
        Span span = preparedSpan("scriptKill");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scriptKill(), span);
    }

    /**
     * The script body is forwarded, not recorded; name redis.script-load.
     */
    @Override
    public RedisFuture<String> scriptLoad(V script) {
        Span span = preparedSpan("scriptLoad");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.scriptLoad(script), span);
    }

    /**
     * sdiff returns Set<V>; its channel form returns a Long, both under redis.sdiff.
     */
    @Override
    public RedisFuture<Set<V>> sdiff(K... keys) {
        Span span = preparedSpan("sdiff");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sdiff(keys), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> sdiff(ValueStreamingChannel<V> channel, K... keys) {
        Span span = preparedSpan("sdiff");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sdiff(channel,keys), span);
    }

    /**
     * Long result; destination and keys forwarded as given.
     */
    @Override
    public RedisFuture<Long> sdiffstore(K destination, K... keys) {
        Span span = preparedSpan("sdiffstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sdiffstore(destination,keys), span);
    }

    /**
     * Synchronous pattern returning the delegate's String directly; the db index is not recorded.
     */
    @Override
    public String select(int db) {
        boolean hasException = false;
        Span span = preparedSpan("select");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.select(db);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Neither traced nor delegated: the base implementation runs against the connection passed to
     * the base constructor, while select(int) goes through the delegate.
     */
    @Override
    protected AsyncCommand<K, V, String> selectAsync(int db) {
        return super.selectAsync(db);
    }

    /**
     * Both set overloads share redis.set; SetArgs such as expiry options are not recorded.
     */
    @Override
    public RedisFuture<String> set(K key, V value) {
        Span span = preparedSpan("set");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.set(key,value), span);
    }

    /**
     * SetArgs form, forwarded untouched.
     */
    @Override
    public RedisFuture<String> set(K key, V value, SetArgs setArgs) {
        Span span = preparedSpan("set");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.set(key,value,setArgs), span);
    }

    /**
     * A client-side switch on the delegate, wrapped in the synchronous pattern; name
     * redis.set-auto-flush-commands.
     */
    @Override
    public void setAutoFlushCommands(boolean autoFlush) {
        boolean hasException = false;
        Span span = preparedSpan("setAutoFlushCommands");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.setAutoFlushCommands(autoFlush);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Both setTimeout overloads share redis.set-timeout and act on the delegate only.
     */
    @Override
    public void setTimeout(Duration timeout) {
        boolean hasException = false;
        Span span = preparedSpan("setTimeout");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.setTimeout(timeout);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Same as the Duration form, with value and unit forwarded together.
     */
    @Override
    public void setTimeout(long timeout, TimeUnit unit) {
        boolean hasException = false;
        Span span = preparedSpan("setTimeout");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.setTimeout(timeout,unit);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Long result; offset and bit value forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> setbit(K key, long offset, int value) {
        Span span = preparedSpan("setbit");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.setbit(key,offset,value), span);
    }

    /**
     * Plain String future; the seconds value is not recorded.
     */
    @Override
    public RedisFuture<String> setex(K key, long seconds, V value) {
        Span span = preparedSpan("setex");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.setex(key,seconds,value), span);
    }

    /**
     * Boolean result through the raw cast; name redis.setnx.
     */
    @Override
    public RedisFuture<Boolean> setnx(K key, V value) {
        Span span = preparedSpan("setnx");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.setnx(key,value), span);
    }

    /**
     * Long result; offset forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> setrange(K key, long offset, V value) {
        Span span = preparedSpan("setrange");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.setrange(key,offset,value), span);
    }

    /**
     * Void SHUTDOWN wrapped synchronously; the span records whether the delegate call threw, not
     * whether the server stopped.
     */
    @Override
    public void shutdown(boolean save) {
        boolean hasException = false;
        Span span = preparedSpan("shutdown");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            targetRedisAdvancedClusterAsyncCommands.shutdown(save);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * sinter returns Set<V>; its channel form returns a Long, both under redis.sinter.
     */
    @Override
    public RedisFuture<Set<V>> sinter(K... keys) {
        Span span = preparedSpan("sinter");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sinter(keys), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> sinter(ValueStreamingChannel<V> channel, K... keys) {
        Span span = preparedSpan("sinter");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sinter(channel,keys), span);
    }

    /**
     * Long result; destination and keys forwarded as given.
     */
    @Override
    public RedisFuture<Long> sinterstore(K destination, K... keys) {
        Span span = preparedSpan("sinterstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sinterstore(destination,keys), span);
    }

    /**
     * Boolean result through the raw cast; name redis.sismember.
     */
    @Override
    public RedisFuture<Boolean> sismember(K key, V member) {
        Span span = preparedSpan("sismember");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sismember(key,member), span);
    }

    /**
     * host and port name the new master, separate from the span's remote endpoint.
     */
    @Override
    public RedisFuture<String> slaveof(String host, int port) {
        Span span = preparedSpan("slaveof");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slaveof(host,port), span);
    }

    /**
     * redis.slaveof-no-one: capitals N and O each add a hyphen.
     */
    @Override
    public RedisFuture<String> slaveofNoOne() {
        Span span = preparedSpan("slaveofNoOne");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slaveofNoOne(), span);
    }

    /**
     * List<Object> result; both slowlogGet overloads share redis.slowlog-get.
     */
    @Override
    public RedisFuture<List<Object>> slowlogGet() {
        Span span = preparedSpan("slowlogGet");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slowlogGet(), span);
    }

    /**
     * count form, forwarded unchanged.
     */
    @Override
    public RedisFuture<List<Object>> slowlogGet(int count) {
        Span span = preparedSpan("slowlogGet");
        return (RedisFuture<List<Object>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slowlogGet(count), span);
    }

    /**
     * Long result; name redis.slowlog-len.
     */
    @Override
    public RedisFuture<Long> slowlogLen() {
        Span span = preparedSpan("slowlogLen");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slowlogLen(), span);
    }

    /**
     * Plain String future; name redis.slowlog-reset.
     */
    @Override
    public RedisFuture<String> slowlogReset() {
        Span span = preparedSpan("slowlogReset");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.slowlogReset(), span);
    }

    /**
     * smembers returns Set<V>; its channel form returns a Long, both under redis.smembers.
     */
    @Override
    public RedisFuture<Set<V>> smembers(K key) {
        Span span = preparedSpan("smembers");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.smembers(key), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> smembers(ValueStreamingChannel<V> channel, K key) {
        Span span = preparedSpan("smembers");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.smembers(channel,key), span);
    }

    /**
     * Boolean result through the raw cast; name redis.smove.
     */
    @Override
    public RedisFuture<Boolean> smove(K source, K destination, V member) {
        Span span = preparedSpan("smove");
        return (RedisFuture<Boolean>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.smove(source,destination,member), span);
    }

    /**
     * Four sort overloads share redis.sort; sortStore is named separately as redis.sort-store.
     */
    @Override
    public RedisFuture<List<V>> sort(K key) {
        Span span = preparedSpan("sort");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sort(key), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> sort(ValueStreamingChannel<V> channel, K key) {
        Span span = preparedSpan("sort");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sort(channel,key), span);
    }

    /**
     * SortArgs form returning List<V>.
     */
    @Override
    public RedisFuture<List<V>> sort(K key, SortArgs sortArgs) {
        Span span = preparedSpan("sort");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sort(key,sortArgs), span);
    }

    /**
     * Streaming form with SortArgs.
     */
    @Override
    public RedisFuture<Long> sort(ValueStreamingChannel<V> channel, K key, SortArgs sortArgs) {
        Span span = preparedSpan("sort");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sort(channel,key,sortArgs), span);
    }

    /**
     * Long result for the stored count; name redis.sort-store.
     */
    @Override
    public RedisFuture<Long> sortStore(K key, SortArgs sortArgs, K destination) {
        Span span = preparedSpan("sortStore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sortStore(key,sortArgs,destination), span);
    }

    /**
     * spop(key) yields a single V with a one-step cast; spop(key, count) a Set<V> that needs the
     * raw cast.
     */
    @Override
    public RedisFuture<V> spop(K key) {
        Span span = preparedSpan("spop");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.spop(key), span);
    }

    /**
     * Set<V> form through the raw cast.
     */
    @Override
    public RedisFuture<Set<V>> spop(K key, long count) {
        Span span = preparedSpan("spop");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.spop(key,count), span);
    }

    /**
     * Three srandmember forms share one name: a single V, a List<V>, or a Long count when
     * streaming.
     */
    @Override
    public RedisFuture<V> srandmember(K key) {
        Span span = preparedSpan("srandmember");
        return (RedisFuture<V>) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.srandmember(key), span);
    }

    /**
     * List<V> form through the raw cast.
     */
    @Override
    public RedisFuture<List<V>> srandmember(K key, long count) {
        Span span = preparedSpan("srandmember");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.srandmember(key,count), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> srandmember(ValueStreamingChannel<V> channel, K key, long count) {
        Span span = preparedSpan("srandmember");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.srandmember(channel,key,count), span);
    }

    /**
     * Long result; members forwarded as given.
     */
    @Override
    public RedisFuture<Long> srem(K key, V... members) {
        Span span = preparedSpan("srem");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.srem(key,members), span);
    }

    /**
     * Eight sscan overloads share redis.sscan, one span per cursor step.
     */
    @Override
    public RedisFuture<ValueScanCursor<V>> sscan(K key) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<ValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(key), span);
    }

    /**
     * ScanArgs form.
     */
    @Override
    public RedisFuture<ValueScanCursor<V>> sscan(K key, ScanArgs scanArgs) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<ValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(key,scanArgs), span);
    }

    /**
     * Cursor and ScanArgs form.
     */
    @Override
    public RedisFuture<ValueScanCursor<V>> sscan(K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<ValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(key,scanCursor,scanArgs), span);
    }

    /**
     * Cursor-only form.
     */
    @Override
    public RedisFuture<ValueScanCursor<V>> sscan(K key, ScanCursor scanCursor) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<ValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(key,scanCursor), span);
    }

    /**
     * Streaming forms resolve to a StreamScanCursor.
     */
    @Override
    public RedisFuture<StreamScanCursor> sscan(ValueStreamingChannel<V> channel, K key) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(channel,key), span);
    }

    /**
     * Streaming form with ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> sscan(ValueStreamingChannel<V> channel, K key, ScanArgs scanArgs) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(channel,key,scanArgs), span);
    }

    /**
     * Streaming form with cursor and ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> sscan(ValueStreamingChannel<V> channel, K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(channel,key,scanCursor,scanArgs), span);
    }

    /**
     * Streaming form with cursor only.
     */
    @Override
    public RedisFuture<StreamScanCursor> sscan(ValueStreamingChannel<V> channel, K key, ScanCursor scanCursor) {
        Span span = preparedSpan("sscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sscan(channel,key,scanCursor), span);
    }

    /**
     * Long result through the raw cast; name redis.strlen.
     */
    @Override
    public RedisFuture<Long> strlen(K key) {
        Span span = preparedSpan("strlen");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.strlen(key), span);
    }

    /**
     * sunion returns Set<V>; its channel form returns a Long, both under redis.sunion.
     */
    @Override
    public RedisFuture<Set<V>> sunion(K... keys) {
        Span span = preparedSpan("sunion");
        return (RedisFuture<Set<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sunion(keys), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> sunion(ValueStreamingChannel<V> channel, K... keys) {
        Span span = preparedSpan("sunion");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sunion(channel,keys), span);
    }

    /**
     * Long result; destination and keys forwarded as given.
     */
    @Override
    public RedisFuture<Long> sunionstore(K destination, K... keys) {
        Span span = preparedSpan("sunionstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.sunionstore(destination,keys), span);
    }

    /**
     * Plain String future; the two db indexes are not recorded.
     */
    @Override
    public RedisFuture<String> swapdb(int db1, int db2) {
        Span span = preparedSpan("swapdb");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.swapdb(db1,db2), span);
    }

    /**
     * TIME's reply is a List<V>; the raw cast restores that type.
     */
    @Override
    public RedisFuture<List<V>> time() {
        Span span = preparedSpan("time");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.time(), span);
    }

    /**
     * The varargs and Iterable overloads of touch share redis.touch.
     */
    @Override
    public RedisFuture<Long> touch(K... keys) {
        Span span = preparedSpan("touch");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.touch(keys), span);
    }

    /**
     * Iterable form, same name and cast.
     */
    @Override
    public RedisFuture<Long> touch(Iterable<K> keys) {
        Span span = preparedSpan("touch");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.touch(keys), span);
    }

    /**
     * Long result through the raw cast; name redis.ttl.
     */
    @Override
    public RedisFuture<Long> ttl(K key) {
        Span span = preparedSpan("ttl");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.ttl(key), span);
    }

    /**
     * TYPE's answer is a String status returned with no cast; the method name type gives the span
     * name redis.type.
     */
    @Override
    public RedisFuture<String> type(K key) {
        Span span = preparedSpan("type");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.type(key), span);
    }

    /**
     * The varargs and Iterable overloads of unlink share redis.unlink.
     */
    @Override
    public RedisFuture<Long> unlink(K... keys) {
        Span span = preparedSpan("unlink");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.unlink(keys), span);
    }

    /**
     * Iterable form, same name and cast.
     */
    @Override
    public RedisFuture<Long> unlink(Iterable<K> keys) {
        Span span = preparedSpan("unlink");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.unlink(keys), span);
    }

    /**
     * Plain String future; name redis.unwatch.
     */
    @Override
    public RedisFuture<String> unwatch() {
        Span span = preparedSpan("unwatch");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.unwatch(), span);
    }

    /**
     * WAIT can block up to the timeout, so the span can last that long; name
     * redis.wait-for-replication.
     */
    @Override
    public RedisFuture<Long> waitForReplication(int replicas, long timeout) {
        Span span = preparedSpan("waitForReplication");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.waitForReplication(replicas,timeout), span);
    }

    /**
     * String status future; the watched keys are not recorded.
     */
    @Override
    public RedisFuture<String> watch(K... keys) {
        Span span = preparedSpan("watch");
        return prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.watch(keys), span);
    }

    /**
     * Six zadd overloads share redis.zadd; ZAddArgs flags and scores are not recorded.
     */
    @Override
    public RedisFuture<Long> zadd(K key, double score, V member) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,score,member), span);
    }

    /**
     * Object... form: the score and value pairs are forwarded without checking their shape.
     */
    @Override
    public RedisFuture<Long> zadd(K key, Object... scoresAndValues) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,scoresAndValues), span);
    }

    /**
     * ScoredValue varargs form, same name and cast.
     */
    @Override
    public RedisFuture<Long> zadd(K key, ScoredValue<V>... scoredValues) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,scoredValues), span);
    }

    /**
     * ZAddArgs with a single score and member.
     */
    @Override
    public RedisFuture<Long> zadd(K key, ZAddArgs zAddArgs, double score, V member) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,zAddArgs,score,member), span);
    }

    /**
     * ZAddArgs with the mixed Object... array.
     */
    @Override
    public RedisFuture<Long> zadd(K key, ZAddArgs zAddArgs, Object... scoresAndValues) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,zAddArgs,scoresAndValues), span);
    }

    /**
     * ZAddArgs with ScoredValue varargs.
     */
    @Override
    public RedisFuture<Long> zadd(K key, ZAddArgs zAddArgs, ScoredValue<V>... scoredValues) {
        Span span = preparedSpan("zadd");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zadd(key,zAddArgs,scoredValues), span);
    }

    /**
     * Double result, the new score, under redis.zaddincr; no hyphen appears because no capital
     * follows the first letter.
     */
    @Override
    public RedisFuture<Double> zaddincr(K key, double score, V member) {
        Span span = preparedSpan("zaddincr");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zaddincr(key,score,member), span);
    }

    /**
     * ZAddArgs form of zaddincr, same name and cast.
     */
    @Override
    public RedisFuture<Double> zaddincr(K key, ZAddArgs zAddArgs, double score, V member) {
        Span span = preparedSpan("zaddincr");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zaddincr(key,zAddArgs,score,member), span);
    }

    /**
     * Long result through the raw cast; name redis.zcard.
     */
    @Override
    public RedisFuture<Long> zcard(K key) {
        Span span = preparedSpan("zcard");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zcard(key), span);
    }

    /**
     * double, String and Range bounds all trace as redis.zcount.
     */
    @Override
    public RedisFuture<Long> zcount(K key, double min, double max) {
        Span span = preparedSpan("zcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zcount(key,min,max), span);
    }

    /**
     * String bounds form, forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> zcount(K key, String min, String max) {
        Span span = preparedSpan("zcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zcount(key,min,max), span);
    }

    /**
     * Range form, forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> zcount(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zcount(key,range), span);
    }

    /**
     * Double result through the raw cast; name redis.zincrby.
     */
    @Override
    public RedisFuture<Double> zincrby(K key, double amount, V member) {
        Span span = preparedSpan("zincrby");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zincrby(key,amount,member), span);
    }

    /**
     * Both zinterstore overloads share one name; the ZStoreArgs form below adds weights or
     * aggregation options that are not recorded.
     */
    @Override
    public RedisFuture<Long> zinterstore(K destination, K... keys) {
        Span span = preparedSpan("zinterstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zinterstore(destination,keys), span);
    }

    /**
     * ZStoreArgs form, forwarded untouched.
     */
    @Override
    public RedisFuture<Long> zinterstore(K destination, ZStoreArgs storeArgs, K... keys) {
        Span span = preparedSpan("zinterstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zinterstore(destination,storeArgs,keys), span);
    }

    /**
     * Both zlexcount overloads, string bounds or Range, share redis.zlexcount.
     */
    @Override
    public RedisFuture<Long> zlexcount(K key, String min, String max) {
        Span span = preparedSpan("zlexcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zlexcount(key,min,max), span);
    }

    /**
     * Range form of zlexcount.
     */
    @Override
    public RedisFuture<Long> zlexcount(K key, Range<? extends V> range) {
        Span span = preparedSpan("zlexcount");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zlexcount(key,range), span);
    }

    /**
     * List<V> result; the streaming overload below shares redis.zrange.
     */
    @Override
    public RedisFuture<List<V>> zrange(K key, long start, long stop) {
        Span span = preparedSpan("zrange");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrange(key,start,stop), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrange(ValueStreamingChannel<V> channel, K key, long start, long stop) {
        Span span = preparedSpan("zrange");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrange(channel,key,start,stop), span);
    }

    /**
     * redis.zrange-with-scores; List<ScoredValue<V>> restored through the raw cast.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangeWithScores(K key, long start, long stop) {
        Span span = preparedSpan("zrangeWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangeWithScores(key,start,stop), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrangeWithScores(ScoredValueStreamingChannel<V> channel, K key, long start, long stop) {
        Span span = preparedSpan("zrangeWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangeWithScores(channel,key,start,stop), span);
    }

    /**
     * Four zrangebylex overloads share redis.zrangebylex and return List<V>.
     */
    @Override
    public RedisFuture<List<V>> zrangebylex(K key, String min, String max) {
        Span span = preparedSpan("zrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebylex(key,min,max), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<List<V>> zrangebylex(K key, Range<? extends V> range) {
        Span span = preparedSpan("zrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebylex(key,range), span);
    }

    /**
     * String bounds with offset and count.
     */
    @Override
    public RedisFuture<List<V>> zrangebylex(K key, String min, String max, long offset, long count) {
        Span span = preparedSpan("zrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebylex(key,min,max,offset,count), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<V>> zrangebylex(K key, Range<? extends V> range, Limit limit) {
        Span span = preparedSpan("zrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebylex(key,range,limit), span);
    }

    /**
     * Twelve zrangebyscore overloads share one span name; the six list forms return List<V>, the
     * six channel forms a Long count.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, double min, double max) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,min,max), span);
    }

    /**
     * String bounds form.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, String min, String max) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,min,max), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,range), span);
    }

    /**
     * double bounds with offset and count.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, double min, double max, long offset, long count) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,min,max,offset,count), span);
    }

    /**
     * String bounds with offset and count.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, String min, String max, long offset, long count) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,min,max,offset,count), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<V>> zrangebyscore(K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(key,range,limit), span);
    }

    /**
     * First of the six streaming forms, each resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, double min, double max) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,min,max), span);
    }

    /**
     * Streaming, String bounds.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, String min, String max) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,min,max), span);
    }

    /**
     * Streaming, Range.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,range), span);
    }

    /**
     * Streaming, double bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, double min, double max, long offset, long count) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,min,max,offset,count), span);
    }

    /**
     * Streaming, String bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, String min, String max, long offset, long count) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,min,max,offset,count), span);
    }

    /**
     * Streaming, Range with Limit.
     */
    @Override
    public RedisFuture<Long> zrangebyscore(ValueStreamingChannel<V> channel, K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscore(channel,key,range,limit), span);
    }

    /**
     * Twelve overloads share redis.zrangebyscore-with-scores; list forms return
     * List<ScoredValue<V>>, channel forms a Long.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, double min, double max) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,min,max), span);
    }

    /**
     * String bounds form.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, String min, String max) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,min,max), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,range), span);
    }

    /**
     * double bounds with offset and count.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, double min, double max, long offset, long count) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,min,max,offset,count), span);
    }

    /**
     * String bounds with offset and count.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, String min, String max, long offset, long count) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,min,max,offset,count), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrangebyscoreWithScores(K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(key,range,limit), span);
    }

    /**
     * First streaming form, resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, double min, double max) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,min,max), span);
    }

    /**
     * Streaming, String bounds.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, String min, String max) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,min,max), span);
    }

    /**
     * Streaming, Range.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,range), span);
    }

    /**
     * Streaming, double bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, double min, double max, long offset, long count) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,min,max,offset,count), span);
    }

    /**
     * Streaming, String bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, String min, String max, long offset, long count) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,min,max,offset,count), span);
    }

    /**
     * Streaming, Range with Limit.
     */
    @Override
    public RedisFuture<Long> zrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrangebyscoreWithScores(channel,key,range,limit), span);
    }

    /**
     * Long result through the raw cast; name redis.zrank.
     */
    @Override
    public RedisFuture<Long> zrank(K key, V member) {
        Span span = preparedSpan("zrank");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrank(key,member), span);
    }

    /**
     * Long result; members forwarded as given.
     */
    @Override
    public RedisFuture<Long> zrem(K key, V... members) {
        Span span = preparedSpan("zrem");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrem(key,members), span);
    }

    /**
     * Both zremrangebylex overloads share one name and a Long result.
     */
    @Override
    public RedisFuture<Long> zremrangebylex(K key, String min, String max) {
        Span span = preparedSpan("zremrangebylex");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebylex(key,min,max), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<Long> zremrangebylex(K key, Range<? extends V> range) {
        Span span = preparedSpan("zremrangebylex");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebylex(key,range), span);
    }

    /**
     * Long result; start and stop forwarded unchanged.
     */
    @Override
    public RedisFuture<Long> zremrangebyrank(K key, long start, long stop) {
        Span span = preparedSpan("zremrangebyrank");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebyrank(key,start,stop), span);
    }

    /**
     * Three zremrangebyscore overloads, double, String or Range bounds, share one name.
     */
    @Override
    public RedisFuture<Long> zremrangebyscore(K key, double min, double max) {
        Span span = preparedSpan("zremrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebyscore(key,min,max), span);
    }

    /**
     * String bounds form.
     */
    @Override
    public RedisFuture<Long> zremrangebyscore(K key, String min, String max) {
        Span span = preparedSpan("zremrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebyscore(key,min,max), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<Long> zremrangebyscore(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zremrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zremrangebyscore(key,range), span);
    }

    /**
     * List<V> result; the streaming overload below shares redis.zrevrange.
     */
    @Override
    public RedisFuture<List<V>> zrevrange(K key, long start, long stop) {
        Span span = preparedSpan("zrevrange");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrange(key,start,stop), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrevrange(ValueStreamingChannel<V> channel, K key, long start, long stop) {
        Span span = preparedSpan("zrevrange");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrange(channel,key,start,stop), span);
    }

    /**
     * redis.zrevrange-with-scores; List<ScoredValue<V>> through the raw cast.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangeWithScores(K key, long start, long stop) {
        Span span = preparedSpan("zrevrangeWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangeWithScores(key,start,stop), span);
    }

    /**
     * Streaming form resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrevrangeWithScores(ScoredValueStreamingChannel<V> channel, K key, long start, long stop) {
        Span span = preparedSpan("zrevrangeWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangeWithScores(channel,key,start,stop), span);
    }

    /**
     * Only Range forms exist here, two overloads sharing redis.zrevrangebylex.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebylex(K key, Range<? extends V> range) {
        Span span = preparedSpan("zrevrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebylex(key,range), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebylex(K key, Range<? extends V> range, Limit limit) {
        Span span = preparedSpan("zrevrangebylex");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebylex(key,range,limit), span);
    }

    /**
     * Arguments keep the max-then-min order of the reverse command when forwarded; twelve
     * overloads share redis.zrevrangebyscore.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, double max, double min) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,max,min), span);
    }

    /**
     * String bounds form.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, String max, String min) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,max,min), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,range), span);
    }

    /**
     * double bounds with offset and count.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, double max, double min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,max,min,offset,count), span);
    }

    /**
     * String bounds with offset and count.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, String max, String min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,max,min,offset,count), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<V>> zrevrangebyscore(K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<List<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(key,range,limit), span);
    }

    /**
     * First streaming form, resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, double max, double min) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,max,min), span);
    }

    /**
     * Streaming, String bounds.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, String max, String min) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,max,min), span);
    }

    /**
     * Streaming, Range.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,range), span);
    }

    /**
     * Streaming, double bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, double max, double min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,max,min,offset,count), span);
    }

    /**
     * Streaming, String bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, String max, String min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,max,min,offset,count), span);
    }

    /**
     * Streaming, Range with Limit.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscore(ValueStreamingChannel<V> channel, K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrevrangebyscore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscore(channel,key,range,limit), span);
    }

    /**
     * Twelve overloads share redis.zrevrangebyscore-with-scores; list forms return
     * List<ScoredValue<V>>, channel forms a Long.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, double max, double min) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,max,min), span);
    }

    /**
     * String bounds form.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, String max, String min) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,max,min), span);
    }

    /**
     * Range form.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,range), span);
    }

    /**
     * double bounds with offset and count.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, double max, double min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,max,min,offset,count), span);
    }

    /**
     * String bounds with offset and count.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, String max, String min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,max,min,offset,count), span);
    }

    /**
     * Range with Limit.
     */
    @Override
    public RedisFuture<List<ScoredValue<V>>> zrevrangebyscoreWithScores(K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<List<ScoredValue<V>>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(key,range,limit), span);
    }

    /**
     * First streaming form, resolving to a Long count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, double max, double min) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,max,min), span);
    }

    /**
     * Streaming, String bounds.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, String max, String min) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,max,min), span);
    }

    /**
     * Streaming, Range.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, Range<? extends Number> range) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,range), span);
    }

    /**
     * Streaming, double bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, double max, double min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,max,min,offset,count), span);
    }

    /**
     * Streaming, String bounds with offset and count.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, String max, String min, long offset, long count) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,max,min,offset,count), span);
    }

    /**
     * Streaming, Range with Limit.
     */
    @Override
    public RedisFuture<Long> zrevrangebyscoreWithScores(ScoredValueStreamingChannel<V> channel, K key, Range<? extends Number> range, Limit limit) {
        Span span = preparedSpan("zrevrangebyscoreWithScores");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrangebyscoreWithScores(channel,key,range,limit), span);
    }

    /**
     * Long result through the raw cast; name redis.zrevrank.
     */
    @Override
    public RedisFuture<Long> zrevrank(K key, V member) {
        Span span = preparedSpan("zrevrank");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zrevrank(key,member), span);
    }

    /**
     * Eight zscan overloads share redis.zscan, one span per cursor step.
     */
    @Override
    public RedisFuture<ScoredValueScanCursor<V>> zscan(K key) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<ScoredValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(key), span);
    }

    /**
     * ScanArgs form.
     */
    @Override
    public RedisFuture<ScoredValueScanCursor<V>> zscan(K key, ScanArgs scanArgs) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<ScoredValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(key,scanArgs), span);
    }

    /**
     * Cursor and ScanArgs form.
     */
    @Override
    public RedisFuture<ScoredValueScanCursor<V>> zscan(K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<ScoredValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(key,scanCursor,scanArgs), span);
    }

    /**
     * Cursor-only form.
     */
    @Override
    public RedisFuture<ScoredValueScanCursor<V>> zscan(K key, ScanCursor scanCursor) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<ScoredValueScanCursor<V>>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(key,scanCursor), span);
    }

    /**
     * Streaming forms resolve to a StreamScanCursor.
     */
    @Override
    public RedisFuture<StreamScanCursor> zscan(ScoredValueStreamingChannel<V> channel, K key) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(channel,key), span);
    }

    /**
     * Streaming form with ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> zscan(ScoredValueStreamingChannel<V> channel, K key, ScanArgs scanArgs) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(channel,key,scanArgs), span);
    }

    /**
     * Streaming form with cursor and ScanArgs.
     */
    @Override
    public RedisFuture<StreamScanCursor> zscan(ScoredValueStreamingChannel<V> channel, K key, ScanCursor scanCursor, ScanArgs scanArgs) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(channel,key,scanCursor,scanArgs), span);
    }

    /**
     * Streaming form with cursor only.
     */
    @Override
    public RedisFuture<StreamScanCursor> zscan(ScoredValueStreamingChannel<V> channel, K key, ScanCursor scanCursor) {
        Span span = preparedSpan("zscan");
        return (RedisFuture<StreamScanCursor>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscan(channel,key,scanCursor), span);
    }

    /**
     * Double result through the raw cast; name redis.zscore.
     */
    @Override
    public RedisFuture<Double> zscore(K key, V member) {
        Span span = preparedSpan("zscore");
        return (RedisFuture<Double>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zscore(key,member), span);
    }

    /**
     * Both zunionstore overloads share one name; ZStoreArgs are not recorded.
     */
    @Override
    public RedisFuture<Long> zunionstore(K destination, K... keys) {
        Span span = preparedSpan("zunionstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zunionstore(destination,keys), span);
    }

    /**
     * ZStoreArgs form, forwarded untouched.
     */
    @Override
    public RedisFuture<Long> zunionstore(K destination, ZStoreArgs storeArgs, K... keys) {
        Span span = preparedSpan("zunionstore");
        return (RedisFuture<Long>) (RedisFuture) prepareRedisFuture(targetRedisAdvancedClusterAsyncCommands.zunionstore(destination,storeArgs,keys), span);
    }

    /**
     * Returns the delegate's node selection, so commands later run on that selection go to the
     * delegate directly and get no spans from this class; this span covers only obtaining the
     * selection.
     */
    @Override
    public AsyncNodeSelection<K, V> masters() {
        boolean hasException = false;
        Span span = preparedSpan("masters");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.masters();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Both slaves overloads are named redis.slaves and return the delegate's selection unwrapped.
     */
    @Override
    public AsyncNodeSelection<K, V> slaves() {
        boolean hasException = false;
        Span span = preparedSpan("slaves");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.slaves();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * The predicate is passed to the delegate as is; it is not evaluated here.
     */
    @Override
    public AsyncNodeSelection<K, V> slaves(Predicate<RedisClusterNode> predicate) {
        boolean hasException = false;
        Span span = preparedSpan("slaves");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.slaves(predicate);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Selection of all nodes, with the same unwrapped return and synchronous span as masters.
     */
    @Override
    public AsyncNodeSelection<K, V> all() {
        boolean hasException = false;
        Span span = preparedSpan("all");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.all();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * The per-node command object returned is the delegate's, not wrapped, so calls made on it are
     * untraced here; all three getConnection overloads share redis.get-connection.
     */
    @Override
    public RedisClusterAsyncCommands<K, V> getConnection(String nodeId) {
        boolean hasException = false;
        Span span = preparedSpan("getConnection");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.getConnection(nodeId);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Host and port form; they select the node and do not change the span's recorded endpoint.
     */
    @Override
    public RedisClusterAsyncCommands<K, V> getConnection(String host, int port) {
        boolean hasException = false;
        Span span = preparedSpan("getConnection");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.getConnection(host, port);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Returns the delegate's cluster connection unwrapped; name redis.get-stateful-connection.
     */
    @Override
    public StatefulRedisClusterConnection<K, V> getStatefulConnection() {
        boolean hasException = false;
        Span span = preparedSpan("getStatefulConnection");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.getStatefulConnection();
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * redis.readonly, distinct from redis.read-only used by readOnly(); the predicate is forwarded
     * as given.
     */
    @Override
    public AsyncNodeSelection<K, V> readonly(Predicate<RedisClusterNode> predicate) {
        boolean hasException = false;
        Span span = preparedSpan("readonly");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.readonly(predicate);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Both nodes overloads share redis.nodes and return the delegate's selection.
     */
    @Override
    public AsyncNodeSelection<K, V> nodes(Predicate<RedisClusterNode> predicate) {
        boolean hasException = false;
        Span span = preparedSpan("nodes");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.nodes(predicate);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * dynamic is forwarded unchanged and not recorded.
     */
    @Override
    public AsyncNodeSelection<K, V> nodes(Predicate<RedisClusterNode> predicate, boolean dynamic) {
        boolean hasException = false;
        Span span = preparedSpan("nodes");
        try(Tracer.SpanInScope ws = tracer.withSpanInScope(span.start());) {
            return targetRedisAdvancedClusterAsyncCommands.nodes(predicate, dynamic);
        } catch (Exception ex){
            hasException = true;
            span.tag("resultStatus", "error");
            span.error(ex);
            throw ex;
        } finally {
            if (!hasException){
                span.tag("resultStatus", "success");
            }
            span.finish();
        }
    }

    /**
     * Builds, but does not start, the span for one call: derives the name, stores it on the TSF
     * context, picks the parent from the current trace, then sets kind, tags and remote endpoint.
     * Each caller decides when to start it.
     */
    private Span preparedSpan(String methodName) {
        // Example: PREFIX plus clusterSetSlotNode gives Redis.clusterSetSlotNode, which becomes
        // redis.cluster-set-slot-node; the leading capital is only lower-cased, and each later
        // capital gets a hyphen before it.
        String spanName = SpanNameUtil.toLowerHyphen(PREFIX + methodName);

        // Every traced call, synchronous or not, overwrites the server interface on the context
        // returned by the holder with this span name, so that context shows the most recent Redis
        // method prepared while it is current.
        TsfTracingContext tsfTracingContext = TsfTracingContextHolder.get();
        tsfTracingContext.setServerInterface(spanName);
        // nextSpan makes a child of whatever span is in scope on this thread, or starts a new
        // trace when none is; the name is applied here and set again on the next line with the
        // same value.
        Span span = tracer.nextSpan().name(spanName);
        span.name(spanName);

        // Fixed tags for level and components; method repeats the span name so it can also be
        // queried as a tag.
        span.tag("level", "Redis");
        span.tag("method", spanName);
        // CLIENT kind plus the remote service name Redis mark the span as an outgoing call to
        // Redis.
        span.kind(Span.Kind.CLIENT);
        span.tag("localComponent", "ms");
        span.tag("remoteComponent", "redis");
        span.remoteServiceName("Redis");
        // Host and port are read from the properties object on every call, so later spans reflect
        // any change made to that object.
        String host = redisProperties.getHost();
        if("localhost".equals(host)){
            host = "127.0.0.1";
        }
        span.remoteIpAndPort(host, redisProperties.getPort());
        // The span is returned unstarted; both callers start it before it can be finished.
        return span;
    }

    // The target is held as a raw type, so every future passes through this String-typed helper and is cast back by the caller.
    private RedisFuture<String> prepareRedisFuture(RedisFuture<String> future, Span span){

        // start runs here, after the delegate has already returned the future, and the started
        // span is finished later by the completion callback. It is never put in scope, so the
        // caller's current span is unchanged.
        return setCompleteAction(future, span.start());

    }

    /**
     * Attaches the span's completion to the future and returns that same future object, so the
     * caller waits on exactly what the delegate produced.
     */
    private RedisFuture<String> setCompleteAction(RedisFuture<String> future, Span span){
        // whenComplete also fires for a future that is already done when this line runs, so a fast
        // reply is still recorded; the new stage it returns is discarded, keeping the callback out
        // of the caller's chain.
        future.whenComplete((v, throwable) -> {
            // A failed or cancelled future arrives here with a non-null throwable, so cancellation
            // is also tagged error.
            if (throwable != null){
                span.tag("resultStatus","error");
                span.error(throwable);
            }
            // The two checks are complementary, so exactly one resultStatus tag is written for
            // each future.
            if (throwable == null){
                span.tag("resultStatus","success");
            }
            // finish runs once per future on whichever thread completes it, which need not be the
            // thread that created the span.
            span.finish();
        });
        return future;
    }
}
