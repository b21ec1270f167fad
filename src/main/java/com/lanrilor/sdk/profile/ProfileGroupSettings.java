package com.lanrilor.sdk.profile;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One setting of a profile group: {"name": ..., "value": ...}.
 */
public class ProfileGroupSettings {

    private String name;
    private String value;

    /**
     * Returns the settings' names in a new, mutable set.
     */
    public static Set<String> getNames(List<ProfileGroupSettings> settings) {
        Set<String> names = new HashSet<>();
        for (ProfileGroupSettings setting : settings) {
            names.add(setting.name);
        }
        return names;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ProfileGroupSettings setting = (ProfileGroupSettings) object;
        return Objects.equals(name, setting.name) && Objects.equals(value, setting.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "ProfileGroupSettings{name='" + name + "', value='" + value + "'}";
    }
}
