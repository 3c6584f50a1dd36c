package nl.privolin.apps;

// Marks a component that keeps the audio cache
public interface AudioCacheListener {
}
