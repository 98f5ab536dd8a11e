package unnamed;

// written by ObjectStreamer in place of an object that is not streamed
public class SkippedObject {
}
