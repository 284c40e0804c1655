/*
 * Turns any error raised while the gateway handles a request into a JSON error response. handle
 * fills a GatewayExceptionResult with the path, the trace id attribute and the exception class,
 * then picks status, message and error text by exception type, with 500 when none matches. It adds
 * x-mg headers and serializes the result. A one-route router function then builds the response,
 * and write encodes it through ResponseContext, which hands out the message writers and view
 * resolvers from the setters. If the response is already committed, the original error is emitted
 * again instead.
 */
package com.tencent.tsf.gateway.scg.aop;

import com.tencent.tsf.gateway.core.TsfGatewayRequest;
import com.tencent.tsf.gateway.core.exception.GatewayExceptionResult;
import com.tencent.tsf.gateway.core.exception.TsfGatewayException;
import com.tencent.tsf.gateway.core.service.TsfRequestHandler;
import com.tencent.tsf.gateway.core.util.EnumUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.tsf.core.util.JacksonSerializer;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * global exception handler
 *
 */

public class TsfGatewayJsonExceptionHandler implements ErrorWebExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(TsfGatewayJsonExceptionHandler.class);

    /**
     * MessageReader
     */
    private List<HttpMessageReader<?>> messageReaders = Collections.emptyList();
    /**
     * MessageWriter
     */
    private List<HttpMessageWriter<?>> messageWriters = Collections.emptyList();
    /**
     * ViewResolvers
     */
    private List<ViewResolver> viewResolvers = Collections.emptyList();

    /**
     * exception Handler Result
     */
    private ThreadLocal<Map<String, Object>> exceptionHandlerResult = new ThreadLocal<>();

    /**
     * Sets the {@link HttpMessageReader}s to be used for reading the request
     * body (for @RequestBody methods).
     */
    public void setMessageReaders(List<HttpMessageReader<?>> messageReaders) {
        Assert.notNull(messageReaders, "'messageReaders' must not be null");
        // These readers go to ServerRequest.create in handle; until a setter runs, the reader,
        // writer and view resolver fields hold empty lists.
        this.messageReaders = messageReaders;
    }

    /**
     * Sets the {@link ViewResolver}s to be used for rendering content.
     */
    public void setViewResolvers(List<ViewResolver> viewResolvers) {
        this.viewResolvers = viewResolvers;
    }

    /**
     * Sets the {@link HttpMessageWriter}'s used to write the body of the
     * response.
     */
    public void setMessageWriters(List<HttpMessageWriter<?>> messageWriters) {
        Assert.notNull(messageWriters, "'messageWriters' must not be null");
        this.messageWriters = messageWriters;
    }

    /**
     * write error response
     */
    private Mono<? extends Void> write(ServerWebExchange exchange,
                                       ServerResponse response) {
        // writableHttpHeaders returns headers that accept changes, so the content type of the
        // built response can be copied onto the exchange.
        HttpHeaders responseHeaders = HttpHeaders.writableHttpHeaders(exchange.getResponse().getHeaders());
        responseHeaders.setContentType(response.headers().getContentType());
        // The body is encoded by the writers from ResponseContext, so setMessageWriters must have
        // supplied one that can write a String body.
        return response.writeTo(exchange, new ResponseContext());
    }

    /**
     * handler exception
     *
     * @param exchange     the current exchange
     * @param ex           the exception to handle
     */
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        // Stays 500 unless a TsfGatewayException or ResponseStatusException branch sets a status
        // from the exception, or the not-found branch sets 404.
        HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        ServerHttpRequest request = exchange.getRequest();
        //result object
        GatewayExceptionResult exceptionResult = new GatewayExceptionResult();
        // Only the URI path is recorded, without query string.
        exceptionResult.setPath(exchange.getRequest().getURI().getPath());
        // The trace id is null when the attribute is absent; the result then has a null request
        // id.
        String traceId = exchange.getAttribute("x-mg-traceid");
        exceptionResult.setRequestId(traceId);
        exceptionResult.setException(ex.getClass().getName());
        //TSF gateway exception  auth error , rate limit error
        if (ex instanceof TsfGatewayException) {
            TsfGatewayException tsfException = (TsfGatewayException) ex;
            // resolve returns null for a code with no HttpStatus constant, for example 599. The
            // status then falls back to 500 and setStatus is skipped, while 429 would resolve to
            // TOO_MANY_REQUESTS and be recorded.
            httpStatus = HttpStatus.resolve(tsfException.getGatewayError().getHttpStatus());
            // The error reads as the code from EnumUtil.errorToCode followed by the error's own
            // code in square brackets.
            exceptionResult.setError(EnumUtil.errorToCode(tsfException.getGatewayError()) + "[" + tsfException.getGatewayError().getCode() + "]");
            exceptionResult.setMessage(tsfException.getMessage());
            if (httpStatus != null) {
                exceptionResult.setStatus(httpStatus.value());
            } else {
                httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
            }

            // Only this branch records monitor data, from the request URI and method.
            TsfGatewayRequest gatewayRequest = new TsfGatewayRequest();
            gatewayRequest.setUri(request.getURI());
            gatewayRequest.setMethod(request.getMethodValue());
            //set monitor data
            TsfRequestHandler.setMonitorTag(gatewayRequest);

        }
        // gateway route exception
        else if (ex instanceof NotFoundException) {
            // In Spring Cloud Gateway, NotFoundException is a ResponseStatusException, so this
            // test must come before the next one to keep the fixed 404 and "Service Not Found".
            NotFoundException notFoundException = (NotFoundException) ex;
            String message = notFoundException.getMessage();
            exceptionResult.setMessage(message);
            httpStatus = HttpStatus.NOT_FOUND;
            exceptionResult.setStatus(httpStatus.value());
            exceptionResult.setError("Service Not Found");
            log.error("[tsf-gateway] global exception filter handler. api not found. path: {},message: {}",
                    request.getPath(), ex.getMessage());
        }
        // response exception
        else if (ex instanceof ResponseStatusException) {
            ResponseStatusException responseStatusException = (ResponseStatusException) ex;
            // The status comes from the exception itself; getReason may be null, which leaves the
            // error text null.
            httpStatus = responseStatusException.getStatus();
            String message = responseStatusException.getMessage();
            exceptionResult.setMessage(message);
            exceptionResult.setStatus(httpStatus.value());
            exceptionResult.setError(((ResponseStatusException) ex).getReason());
            log.error("[tsf-gateway] global exception filter handler. response exception. path: {},message: {}",
                    request.getPath(), ex.getMessage());
        }
        //other exception process
        else {
            // httpStatus still holds its initial 500 here, so the header and the body agree.
            exceptionResult.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            exceptionResult.setMessage(ex.getMessage());
            exceptionResult.setError("Internal Server Error");
            // The trace id is concatenated into the format, and the exception is passed last with
            // no placeholder of its own, so SLF4J logs its stack trace.
            log.error("[tsf-gateway] [" + traceId + "]global exception filter handler. unknown exception. path: {}",
                    request.getPath(), ex);
        }

        //build http result
        HttpHeaders responseHeaders = HttpHeaders.writableHttpHeaders(exchange.getResponse().getHeaders());
        // x-mg-code uses the final httpStatus, so a TSF error whose code did not resolve reports
        // 500 here too.
        responseHeaders.add("x-mg-code", String.valueOf(httpStatus.value()));
        responseHeaders.add("x-mg-timestamp", String.valueOf(System.currentTimeMillis()));
        responseHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
        Long currentTimeMillis = System.currentTimeMillis();
        // x-mg-span is the elapsed milliseconds: a start of 1000 and a current time of 1250 give
        // 250. Without the start attribute the header is left out.
        Long startTime = exchange.getAttribute("TsfRequestStartTime");
        if (startTime != null) {
            Long executeTime = currentTimeMillis - startTime;
            responseHeaders.add("x-mg-span", String.valueOf(executeTime));
        }
        // A committed response can no longer take a status or body, so the original error is
        // passed on instead.
        if (exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }
        ServerRequest newRequest = ServerRequest.create(exchange, this.messageReaders);

        // RequestPredicates.all() matches every request, so the route always yields the handler;
        // switchIfEmpty only guards the empty case. The result is serialized to a JSON string
        // before routing.
        return RouterFunctions.route(RequestPredicates.all(), new TsfServerResponseHandlerFunction(JacksonSerializer.serializer.serialize(exceptionResult), httpStatus))
                .route(newRequest)
                .switchIfEmpty(Mono.error(ex))
                .flatMap((handler) -> handler.handle(newRequest))
                .flatMap((response) -> write(exchange, response));

    }


    /**
     * render error response
     */
    protected Mono<ServerResponse> renderErrorResponse(String errorBody, HttpStatus status) {
        // Builds the same kind of response as TsfServerResponseHandlerFunction: the given status,
        // JSON UTF-8 content type and the string as body.
        return ServerResponse.status(status).contentType(MediaType.APPLICATION_JSON_UTF8).body(BodyInserters.fromObject(errorBody));
    }

    /**
     * ResponseContext
     */
    private class ResponseContext implements ServerResponse.Context {
        /**
         * message writers
         */
        @Override
        public List<HttpMessageWriter<?>> messageWriters() {
            // Reads the outer fields on each call, so writers set after construction still take
            // effect.
            return TsfGatewayJsonExceptionHandler.this.messageWriters;
        }

        /**
         * view resolvers
         */
        @Override
        public List<ViewResolver> viewResolvers() {
            return TsfGatewayJsonExceptionHandler.this.viewResolvers;
        }
    }

    /**
     * ServerResponseHandlerFunction
     */
    private class TsfServerResponseHandlerFunction implements HandlerFunction<ServerResponse> {

        private String body;
        private HttpStatus status;

        public TsfServerResponseHandlerFunction(String body, HttpStatus httpStatus) {
            this.body = body;
            this.status = httpStatus;
        }

        @Override
        public Mono<ServerResponse> handle(ServerRequest request) {
            // The body is already JSON text and is written as a String with a JSON content type.
            return ServerResponse.status(status)
                    .contentType(MediaType.APPLICATION_JSON_UTF8)
                    .body(BodyInserters.fromObject(body));
        }
    }


}
