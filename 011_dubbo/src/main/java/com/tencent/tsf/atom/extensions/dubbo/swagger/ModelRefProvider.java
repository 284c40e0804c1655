/*
 * Maps a resolved Java type to a springfox ModelReference for Swagger output. apply tries
 * container, then map, then plain model, and recurses through itself for element and value types,
 * so nested generics resolve level by level. Type naming is delegated to SwaggerUtils.getTypeName
 * so that references match model ids.
 */
package com.tencent.tsf.atom.extensions.dubbo.swagger;

import com.fasterxml.classmate.ResolvedType;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import springfox.documentation.schema.Collections;
import springfox.documentation.schema.Maps;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.schema.ModelReference;
import springfox.documentation.schema.ResolvedTypes;

/**
 * 将类型转换为 swagger 的 ModelReference
 */

public class ModelRefProvider implements Function<ResolvedType, ModelReference> {
    @Override
    public ModelReference apply(ResolvedType type) {
        // Java evaluates every argument before or is called, so the map and plain-model references
        // are built even when a container matches first.
        return collectionReference(type)
            .or(mapReference(type))
            .or(modelReference(type));
    }

    /**
     * Void and void become the fixed name "void"; other types are named by SwaggerUtils, with
     * allowable values such as enum constants attached.
     */
    private ModelReference modelReference(ResolvedType type) {
        if (Void.class.equals(type.getErasedType()) ||
            void.class.equals(type.getErasedType())) {
            return new ModelRef("void");
        }

        String typeName = SwaggerUtils.getTypeName(type);
        return new ModelRef(typeName, ResolvedTypes.allowableValues(type));
    }

    private Optional<ModelReference> mapReference(ResolvedType type) {
        // The value type is recursed through apply and the reference is flagged as a map; the key
        // type is not represented.
        if (Maps.isMapType(type)) {
            ResolvedType mapValueType = Maps.mapValueType(type);
            String typeName = SwaggerUtils.getTypeName(type);
            return Optional.of(new ModelRef(typeName, apply(mapValueType), true));
        }
        return Optional.absent();
    }

    private Optional<ModelReference> collectionReference(ResolvedType type) {
        // The element type is recursed through apply, and its allowable values are attached to the
        // container reference.
        if (Collections.isContainerType(type)) {
            ResolvedType collectionElementType = Collections.collectionElementType(type);
            String typeName = SwaggerUtils.getTypeName(type);
            return Optional.of(new ModelRef(typeName, apply(collectionElementType),
                    ResolvedTypes.allowableValues(collectionElementType)));
        }
        return Optional.absent();
    }
}
