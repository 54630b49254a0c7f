/* Stand-in for the host platform (kd.bos): the addresses of this host, from the setting kd.host.url. */
package kd.bos.url;

import kd.bos.context.RequestContext;

public final class UrlService {
    private UrlService() {
    }

    /** The host's address without the trailing slash. */
    public static String getDomainContextUrl() {
        String url = RequestContext.get().getClientFullContextPath();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
