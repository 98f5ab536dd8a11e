package unnamed;

// marker for the device platform services
public interface Platform {
}
