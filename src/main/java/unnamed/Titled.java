package unnamed;

// interface Titled
public interface Titled {
    public abstract String describe();
}
