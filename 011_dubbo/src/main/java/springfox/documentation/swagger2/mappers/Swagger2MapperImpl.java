package springfox.documentation.swagger2.mappers;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * springfox's generated Swagger 2 mapper, usable outside a Spring context: the mappers it
 * otherwise gets injected are set here.
 */
public class Swagger2MapperImpl extends ServiceModelToSwagger2MapperImpl {

    public Swagger2MapperImpl() {
        set("modelMapper", new ModelMapperImpl());
        set("parameterMapper", new ParameterMapperImpl());
        set("securityMapper", new SecurityMapperImpl());
        set("licenseMapper", new LicenseMapperImpl());
        set("vendorExtensionsMapper", new VendorExtensionsMapperImpl());
    }

    private void set(String name, Object mapper) {
        Field field = ReflectionUtils.findField(ServiceModelToSwagger2MapperImpl.class, name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, this, mapper);
    }
}
