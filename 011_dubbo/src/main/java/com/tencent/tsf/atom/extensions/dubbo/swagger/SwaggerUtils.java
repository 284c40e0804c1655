/*
 * Builds a gzip-compressed, Base64-encoded Swagger 2 JSON document for a Dubbo service interface,
 * covering only methods annotated with TsfDubboApiMethod that have a non-empty path. buildSwagger
 * reflects over the interface: each parameter becomes a required body parameter and the return
 * type becomes a 200 response. Models for parameter and return types are collected through
 * collectModel and reflectionBasedModel. Everything is wrapped in a tagged ApiListing and
 * Documentation, mapped to a Swagger object and serialised. The resolver, name generator and
 * ObjectMapper are static and shared across calls. getTypeName and simpleTypeName name types the
 * same way ModelRefProvider does, so model ids and references agree.
 */
package com.tencent.tsf.atom.extensions.dubbo.swagger;

import com.alibaba.dubbo.common.URL;
import com.fasterxml.classmate.ResolvedType;
import com.fasterxml.classmate.TypeResolver;
import com.fasterxml.classmate.members.RawField;
import com.fasterxml.classmate.types.ResolvedArrayType;
import com.fasterxml.classmate.types.ResolvedObjectType;
import com.fasterxml.classmate.types.ResolvedPrimitiveType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.tencent.tsf.atom.adaptor.tsf.common.TsfContext;
import com.tencent.tsf.atom.adaptor.tsf.util.TsfGzipUtil;
import com.tencent.tsf.femas.common.util.StringUtils;
import com.tencent.tsf.atom.extensions.dubbo.annotation.TsfDubboApiMethod;

import io.swagger.models.Swagger;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

import springfox.documentation.builders.ApiDescriptionBuilder;
import springfox.documentation.builders.ApiListingBuilder;
import springfox.documentation.builders.DocumentationBuilder;
import springfox.documentation.builders.ModelBuilder;
import springfox.documentation.builders.ModelPropertyBuilder;
import springfox.documentation.builders.OperationBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.ResponseMessageBuilder;
import springfox.documentation.schema.DefaultGenericTypeNamingStrategy;
import springfox.documentation.schema.JacksonEnumTypeDeterminer;
import springfox.documentation.schema.Maps;
import springfox.documentation.schema.Model;
import springfox.documentation.schema.ModelProperty;
import springfox.documentation.schema.ModelReference;
import springfox.documentation.schema.Types;
import springfox.documentation.service.ApiDescription;
import springfox.documentation.service.ApiListing;
import springfox.documentation.service.Documentation;
import springfox.documentation.service.Operation;
import springfox.documentation.service.Parameter;
import springfox.documentation.service.ResponseMessage;
import springfox.documentation.service.StringVendorExtension;
import springfox.documentation.service.Tag;
import springfox.documentation.service.VendorExtension;
import springfox.documentation.spring.web.json.Json;
import springfox.documentation.spring.web.readers.operation.CachingOperationNameGenerator;
import springfox.documentation.swagger2.configuration.Swagger2JacksonModule;
import springfox.documentation.swagger2.mappers.Swagger2MapperImpl;

public class SwaggerUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SwaggerUtils.class);

    /**
     * Supplies the ignorable parameter types and the orderings for operations and API
     * descriptions.
     */
    private static SwaggerDefaults defaults = new SwaggerDefaults();
    private static ModelRefProvider modelRefProvider = new ModelRefProvider();
    private static TypeResolver typeResolver = new TypeResolver();
    private static CachingOperationNameGenerator nameGenerator = new CachingOperationNameGenerator();
    private static JacksonEnumTypeDeterminer enumTypeDeterminer = new JacksonEnumTypeDeterminer();
    private static DefaultGenericTypeNamingStrategy namingStrategy = new DefaultGenericTypeNamingStrategy();
    private static Set<ResolvedType> seenTypes = new HashSet<>();

    /**
     * Configured in the static block with the Swagger 2 Jackson module before buildSwagger
     * serialises anything with it.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Both sets hold only JSON and are applied at operation, listing and documentation level.
     */
    private static Set<String> consumers = Collections.singleton("application/json");
    private static Set<String> produces = Collections.singleton("application/json");

    static {
        for (Class type : defaults.defaultIgnorableParameterTypes()) {
            seenTypes.add(typeResolver.resolve(type));
        }

        // Registers the Swagger 2 serialisers so that the Swagger object is written in Swagger
        // JSON form.
        Swagger2JacksonModule swagger2JacksonModule = new Swagger2JacksonModule();
        swagger2JacksonModule.maybeRegisterModule(objectMapper);
    }

    /**
     * 生成swagger字符串，采用gzip压缩
     *
     * @param url url
     * @param serviceName serviceName
     * @return String
     */
    public static String buildSwagger(URL url, String serviceName) {
        // Stays null in local mode, on any failure, or when mapping produces no JSON; callers get
        // null in each of these cases.
        String serviceApiMeta = null;
        try {
            // An empty token is treated as local mode, and no document is built.
            if (StringUtils.isEmpty(TsfContext.getToken())) {
                LOG.info("local mode, skip build swagger");
                return null;
            }

            // get interface class
            String serviceInterface = url.getServiceInterface();
            // A class that cannot be loaded throws here and ends in the catch below, returning
            // null.
            Class<?> interfaceType = Class.forName(serviceInterface);

            // A per-call set seeded with the ignorable types, so that collectModel builds no model
            // for them. It never grows, so repeated types are deduplicated only by putIfAbsent.
            HashSet<Class> seenType = new HashSet<>(defaults.defaultIgnorableParameterTypes());
            Map<String, Model> modelMap = new HashMap<>();
            List<ApiDescription> apiDescriptions = new ArrayList<>();
            // build api
            for (Method method : interfaceType.getMethods()) {
                // getMethods includes inherited public methods. Methods without the annotation or
                // with an empty path are skipped.
                TsfDubboApiMethod dubboApiMethod = method.getAnnotation(TsfDubboApiMethod.class);

                if (dubboApiMethod != null && !StringUtils.isEmpty(dubboApiMethod.path())) {
                    // path must
                    String path = dubboApiMethod.path();
                    // Normalises the path to start with a slash, so "user/get" becomes
                    // "/user/get".
                    if (!path.startsWith("/")) {
                        path = "/" + path;
                    }
                    // Parameter order is 1-based and goes into both the order field and
                    // x-param-order, so the second parameter gets "2".
                    int order = 1;
                    List<Parameter> parameters = new ArrayList<>();
                    for (java.lang.reflect.Parameter parameter : method.getParameters()) {
                        // The parameterised type keeps generics, so a List<Foo> parameter resolves
                        // together with its element type.
                        Type paramType = parameter.getParameterizedType();
                        ResolvedType resolvedType = typeResolver.resolve(paramType);

                        ParameterBuilder parameterBuilder = new ParameterBuilder();
                        StringVendorExtension orderExt = new StringVendorExtension("x-param-order", String.valueOf(order));
                        StringVendorExtension paramTypeExt = new StringVendorExtension("x-param-type", resolvedType.getErasedType().getTypeName());
                        parameterBuilder
                                .parameterType("body")
                                .required(true)
                                .order(order)
                                .vendorExtensions(Arrays.asList(orderExt, paramTypeExt))
                                .type(resolvedType)
                                .modelRef(modelRefProvider.apply(resolvedType))
                                .name(parameter.getName());
                        // Parameter names come from reflection, which gives arg0, arg1 and so on
                        // unless the class was compiled with parameter names kept.
                        parameters.add(parameterBuilder.build());

                        // collect model
                        collectModel(seenType, modelMap, paramType);
                        order++;
                    }

                    // resolvedType
                    ResolvedType returnType = typeResolver.resolve(method.getGenericReturnType());
                    // The return type extension uses classmate's full generic type name, unlike
                    // the erased names used for parameters.
                    StringVendorExtension returnTypeExt = new StringVendorExtension("x-return-type", returnType.getTypeName());
                    ModelReference returnModelRef = modelRefProvider.apply(returnType);
                    // The return type's model is collected the same way as the parameter models.
                    collectModel(seenType, modelMap, returnType);

                    ResponseMessage responseMessage = new ResponseMessageBuilder()
                            .code(200)
                            .message("OK")
                            .responseModel(returnModelRef)
                            .vendorExtensions(Arrays.asList(returnTypeExt))
                            .build();

                    // These extensions carry the Dubbo method name and description, since the
                    // HTTP-style path alone does not name the Java method.
                    StringVendorExtension methodNameExt = new StringVendorExtension("x-dubbo-method-name", method.getName());
                    StringVendorExtension methodDescExt = new StringVendorExtension("x-dubbo-method-desc", dubboApiMethod.desc());
                    OperationBuilder operationBuilder = new OperationBuilder(nameGenerator);
                    // The unique id is the path, so two methods with the same path get the same
                    // id.
                    operationBuilder
                            .uniqueId(path)
                            .method(HttpMethod.POST)
                            .consumes(consumers)
                            .produces(produces)
                            .parameters(parameters)
                            .extensions(Arrays.asList(methodNameExt, methodDescExt))
                            .responseMessages(Collections.singleton(responseMessage))
                            .responseModel(returnModelRef);

                    // One ApiDescription with a single POST operation is built for each annotated
                    // method.
                    ApiDescriptionBuilder apiDescriptionBuilder = new ApiDescriptionBuilder(defaults.operationOrdering());
                    apiDescriptionBuilder.path(path)
                            .description(dubboApiMethod.desc())
                            .operations(Arrays.asList(operationBuilder.build()));
                    apiDescriptions.add(apiDescriptionBuilder.build());
                }
            }

            // tag
            StringVendorExtension shortServiveNameExt = new StringVendorExtension("x-dubbo-short-service-name", serviceName);
            // These tag extensions carry Dubbo settings read from the provider URL parameters and
            // protocol.
            StringVendorExtension groupExt = new StringVendorExtension("x-dubbo-group", url.getParameter("group"));
            StringVendorExtension timeoutExt = new StringVendorExtension("x-dubbo-timeout", url.getParameter("timeout"));
            StringVendorExtension versionExt = new StringVendorExtension("x-dubbo-version", url.getParameter("version"));
            StringVendorExtension retriesExt = new StringVendorExtension("x-dubbo-retries", url.getParameter("retries"));
            StringVendorExtension loadbalanceExt = new StringVendorExtension("x-dubbo-loadbalance", url.getParameter("loadbalance"));
            StringVendorExtension interfaceExt = new StringVendorExtension("x-dubbo-interface-name", url.getParameter("interface"));
            StringVendorExtension dubboProtocolPExt = new StringVendorExtension("x-dubbo-protocol", url.getProtocol());
            StringVendorExtension rpcTypeExt = new StringVendorExtension("x-rpc-type", "dubbo");
            // One tag instance is shared by the API listing and the documentation.
            Tag tag = new Tag("x-rpc-swagger", "dubbo-swagger",
                    Arrays.asList(shortServiveNameExt, groupExt, timeoutExt, versionExt, retriesExt, loadbalanceExt, interfaceExt, dubboProtocolPExt, rpcTypeExt));

            ApiListingBuilder apiListingBuilder = new ApiListingBuilder(defaults.apiDescriptionOrdering()).tags(Collections.singleton(tag));
            apiListingBuilder.apis(apiDescriptions)
                    .models(modelMap)
                    .consumes(consumers)
                    .produces(produces);

            // build documentation
            Multimap<String, ApiListing> apiListingMap = LinkedListMultimap.create();
            // All APIs go into a single listing under an empty resource-group key.
            apiListingMap.put("", apiListingBuilder.build());
            DocumentationBuilder group = new DocumentationBuilder()
                    .name(null)
                    .apiListingsByResourceGroupName(apiListingMap)
                    .produces(produces)
                    .consumes(consumers)
                    .tags(Collections.singleton(tag));

            Documentation documentation = group.build();

            // Maps the springfox Documentation to a swagger-models Swagger, then serialises it
            // with the configured ObjectMapper.
            Swagger swagger = new Swagger2MapperImpl().mapDocumentation(documentation);
            Json json = new Json(objectMapper.writeValueAsString(swagger));
            // Compression and Base64 encoding happen only when mapping produced a Swagger object
            // and JSON text.
            if (swagger != null && json.value() != null) {
                String jsonValue = json.value();
                serviceApiMeta = TsfGzipUtil.compressBase64Encode(jsonValue, "utf-8");
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions are logged and end in a null
            // result instead of reaching the caller.
            LOG.error("error in build swagger", e);
        }

        return serviceApiMeta;
    }

    /**
     * Builds a model only for the top-level type it is given. The types of that model's fields are
     * not collected recursively, and the first model stored under a type name is kept.
     */
    private static void collectModel(HashSet<Class> seenType, Map<String, Model> modelMap, Type paramType) {
        ResolvedType resolvedType = typeResolver.resolve(paramType);
        // containers, maps, enums, base types and ignored types get no model of their own
        if (!springfox.documentation.schema.Collections.isContainerType(resolvedType)
                && !Maps.isMapType(resolvedType)
                && !enumTypeDeterminer.isEnum(resolvedType.getErasedType())
                && !Types.isBaseType(resolvedType)
                && !seenType.contains(resolvedType.getErasedType())) {
            Model model = reflectionBasedModel(resolvedType);
            String typeName = getTypeName(resolvedType);
            modelMap.putIfAbsent(typeName, model);
        }
    }

    private static Model reflectionBasedModel(ResolvedType resolvedType) {
        Map<String, ModelProperty> modelPropertyMap = new HashMap<>();
        List<RawField> fields = resolvedType.getMemberFields();
        for (RawField rawField : fields) {
            String name = rawField.getName();

            ModelPropertyBuilder modelPropertyBuilder = new ModelPropertyBuilder();

            // The field type is resolved from the raw Class, so generics on fields are erased: a
            // List<Foo> field resolves as a raw List.
            ResolvedType fieldType = typeResolver.resolve(rawField.getRawMember().getType());
            StringVendorExtension stringVendorExtension = new StringVendorExtension("x-param-type", fieldType.getErasedType().getTypeName());
            modelPropertyBuilder
                    .name(name)
                    .type(fieldType)
                    .qualifiedType(fieldType.getErasedType().getTypeName())
                    .extensions(Arrays.asList(stringVendorExtension));

            ModelProperty modelProperty = modelPropertyBuilder.build();
            // Computes the property's reference with the same provider used for parameters and
            // return types.
            modelProperty.updateModelRef(modelRefProvider);
            modelPropertyMap.put(name, modelProperty);
        }

        ModelBuilder modelBuilder = new ModelBuilder();
        // The name uses Class.getTypeName, which writes nested classes as Outer$Inner, while the
        // qualified type uses the canonical Outer.Inner. The id matches the key used in modelMap.
        modelBuilder
                .name(resolvedType.getErasedType().getTypeName())
                .qualifiedType(resolvedType.getErasedType().getCanonicalName())
                .properties(modelPropertyMap)
                .id(getTypeName(resolvedType))
                .type(resolvedType);

        return modelBuilder.build();
    }

    public static String getTypeName(ResolvedType propertiesHost) {
        // Containers are named by springfox's container naming instead of by their element type.
        if (springfox.documentation.schema.Collections.isContainerType(propertiesHost)) {
            return springfox.documentation.schema.Collections.containerType(propertiesHost);
        } else {
            return simpleTypeName(propertiesHost);
        }
    }

    /**
     * The checks run in order: primitives, enums as "string", arrays as recursive Array names
     * inside the strategy's open and close markers, then object types springfox knows by name.
     * Anything else falls back to the simple class name, so a plain class Foo yields "Foo".
     */
    private static String simpleTypeName(ResolvedType propertiesHost) {
        Class<?> erasedType = propertiesHost.getErasedType();
        if (propertiesHost instanceof ResolvedPrimitiveType) {
            return Types.typeNameFor(erasedType);
        }
        if (enumTypeDeterminer.isEnum(erasedType)) {
            return "string";
        }
        if (propertiesHost instanceof ResolvedArrayType) {
            return String.format("Array%s%s%s", namingStrategy.getOpenGeneric(),
                    simpleTypeName(propertiesHost.getArrayElementType()), namingStrategy.getCloseGeneric());
        }
        if (propertiesHost instanceof ResolvedObjectType) {
            String typeName = Types.typeNameFor(erasedType);
            if (typeName != null) {
                return typeName;
            }
        }

        return propertiesHost.getErasedType().getSimpleName();
    }
}
