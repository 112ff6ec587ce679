/*
 * Holds a single mutable Payload reference, which is null until setPayload is called.
 */
package holder;

import s9.Payload;

public final class ReferenceHolder {
    private Payload payload;

    public final Payload getPayload() {
        return this.payload;
    }

    public final void setPayload(Payload payload) {
        this.payload = payload;
    }
}
