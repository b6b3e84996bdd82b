/*
 * Gson fills buildParam and its two string fields by their JSON names, build_type and innerID, so
 * renaming a field breaks the mapping. validate checks only the nested id.
 */
package com.am.analytics.configs;

/**
 * The am_builds.txt asset, read with Gson: the build type and the inner id of this build.
 */
public class Builds {

    private BuildParam buildParam;

    public BuildParam getBuildParam() {
        return buildParam;
    }

    /**
     * The build type may be absent; the inner id, which every event carries, may not.
     */
    public boolean validate() {
        // An empty innerID still passes; only a missing one, or a missing buildParam, fails.
        return buildParam != null && buildParam.getInnerID() != null;
    }

    public static class BuildParam {
        private String build_type;
        private String innerID;

        public String getBuild_type() {
            return build_type;
        }

        public String getInnerID() {
            return innerID;
        }
    }
}
