/*
 * Supplies a title string for implementers that have one.
 */
package templates;

public interface ITitle {
    String getTitle();
}
