/*
 * Holds one name/value setting of a profile group, compared by both fields, with a helper that
 * gathers a list's names.
 */
package com.lanrilor.sdk.profile;

import java.util.HashSet;
import java.util.List;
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
        // Duplicate names collapse and list order is lost; a null list throws, and a null name is
        // kept as a single null element.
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
        // Equality and hashCode both use name and value, null-safely, so settings differ when
        // either field differs; List.equals on group settings relies on this.
        if (name != null ? !name.equals(setting.name) : setting.name != null) return false;
        return value != null ? value.equals(setting.value) : setting.value == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProfileGroupSettings{name='" + name + "', value='" + value + "'}";
    }
}
