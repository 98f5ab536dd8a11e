/*
 * Unchecked error type with no members beyond those inherited from Error.
 */
package unnamed;

public final class RecordStoreError extends Error
{
}
