package com.lanrilor.sdk.profile;

import java.util.List;
import java.util.Objects;

/**
 * One group of a profile: {"type": ..., "uniqueIdentifier": ..., "settings": [...]}.
 */
public class ProfileGroups {

    private String type;
    private String uniqueIdentifier;
    private List<ProfileGroupSettings> settings;

    public String getType() {
        return type;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public List<ProfileGroupSettings> getSettings() {
        return settings;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ProfileGroups group = (ProfileGroups) object;
        return Objects.equals(type, group.type) && Objects.equals(uniqueIdentifier, group.uniqueIdentifier)
                && Objects.equals(settings, group.settings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uniqueIdentifier, settings);
    }

    @Override
    public String toString() {
        return "ProfileGroups{type='" + type + "', uniqueIdentifier='" + uniqueIdentifier + "', settings=" + settings + '}';
    }
}
