/*
 * Stand-in for the outside enterprise-information ("big data") service: no network here, so it
 * answers from an in-memory registry of companies by name that a test or a try fills.
 */
package kd.scm.common.cloudkingdee;

import java.util.HashMap;
import java.util.Map;

public final class CloudDataUtils {
    private static final Map<String, CompanyInfo> COMPANIES = new HashMap<>();

    private CloudDataUtils() {
    }

    /** Registers (or replaces) a company the service knows. */
    public static void register(CompanyInfo info) {
        COMPANIES.put(info.getName(), info);
    }

    /** The company registered under the name, or null when the service does not know it. */
    public static CompanyInfo getCompanyInfo(String companyName) {
        return companyName == null ? null : COMPANIES.get(companyName.trim());
    }
}
