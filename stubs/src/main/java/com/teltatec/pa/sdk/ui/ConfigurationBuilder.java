// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// Lists a configuration class's fields from their @UIElement annotations, in their order.
package com.teltatec.pa.sdk.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ConfigurationBuilder {
    private final List<ConfigurationField> fields = new ArrayList<>();

    public static ConfigurationBuilder from(Class<?> configurationClass) {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        List<Field> annotated = new ArrayList<>();
        for (Field field : configurationClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(UIElement.class)) {
                annotated.add(field);
            }
        }
        annotated.sort(Comparator.comparingInt(field -> field.getAnnotation(UIElement.class).order()));
        for (Field field : annotated) {
            UIElement element = field.getAnnotation(UIElement.class);
            builder.fields.add(new ConfigurationField(field.getName(), element.label(), element.type(), element.required(),
                    element.defaultValue(), element.advanced()));
        }
        return builder;
    }

    public ConfigurationBuilder addAll(List<ConfigurationField> more) {
        fields.addAll(more);
        return this;
    }

    public List<ConfigurationField> toConfigurationFields() {
        return new ArrayList<>(fields);
    }
}
