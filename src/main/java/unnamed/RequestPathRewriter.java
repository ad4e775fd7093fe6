/*
 * Sets the resource path to path with every literal occurrence of from replaced by to, then
 * reports whether headerKey is a header.
 */
package unnamed;

import com.amazonaws.DefaultRequest;

public final class RequestPathRewriter {
    public static boolean replaceResourcePathAndHasHeader(String path, String from, String to, DefaultRequest request, String headerKey) {
        request.setResourcePath(path.replace(from, to));
        return request.getHeaders().containsKey(headerKey);
    }
}
