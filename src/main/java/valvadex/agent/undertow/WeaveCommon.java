/*
 * Supplies the shared Undertow attachment key that carries a TraceContext on an exchange, and
 * turns on the 2.3 attach-key weaving flag when loaded.
 */
package valvadex.agent.undertow;

import io.undertow.util.AttachmentKey;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.trace.TraceContext;

public class WeaveCommon {
    public static final AttachmentKey<TraceContext> attachedCtx;
    static {
        try {
            ConfWeaving.weaving_undertow2_3_attachKey_enabled = true;
        }catch (Throwable t) {
        	Logger.println("undertow-2.3.0", t);
        }
        // The key is created even if setting the flag threw.
        attachedCtx = AttachmentKey.create(TraceContext.class);
    }
}
