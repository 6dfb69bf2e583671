package ru.weltarel.wolfy.tv.androidstb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import unnamed.DeploymentConfig;

/**
 * Another operator's deployment settings for a test: the portal address and the allowed models.
 */
@Implements(DeploymentConfig.class)
public class DeploymentConfigShadow {
    /**
     * These are static, so a test sets them before the code reads them. Nothing here resets them
     * between tests.
     */
    static String serverUrl;
    static List<String> allowedModels;

    @Implementation
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Kotlin puts companion members on the nested Companion class, so that class needs its own
     * shadow.
     */
    @Implements(className = "unnamed.DeploymentConfig$Companion")
    public static class CompanionShadow {
        @Implementation
        public List<String> getAllowedModels() {
            return allowedModels;
        }
    }
}
