package com.lanrilor.sdk.profile;

import java.util.List;

/**
 * The SDK profile, read by Gson from the hub's JSON: {"profileGroups": [...]}.
 */
public class Profile {

    private List<ProfileGroups> profileGroups;

    public List<ProfileGroups> getProfileGroups() {
        return profileGroups;
    }

    @Override
    public String toString() {
        return "Profile{profileGroups=" + profileGroups + '}';
    }
}
