/*
 * Holds one profile group's type, identifier and settings list as read from JSON, with value
 * equality over all three fields.
 */
package com.lanrilor.sdk.profile;

import java.util.List;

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
        if (type != null ? !type.equals(group.type) : group.type != null) return false;
        if (uniqueIdentifier != null ? !uniqueIdentifier.equals(group.uniqueIdentifier) : group.uniqueIdentifier != null)
            return false;
        // Settings lists compare element by element, in order, through
        // ProfileGroupSettings.equals, so the same settings in another order make the groups
        // unequal.
        return settings != null ? settings.equals(group.settings) : group.settings == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (uniqueIdentifier != null ? uniqueIdentifier.hashCode() : 0);
        // hashCode mixes the same three fields as equals, so equal groups always hash alike.
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProfileGroups{type='" + type + "', uniqueIdentifier='" + uniqueIdentifier + "', settings=" + settings + '}';
    }
}
