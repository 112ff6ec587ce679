package s9;

/** What a holder.ReferenceHolder boxes. */
public class Payload {
}
