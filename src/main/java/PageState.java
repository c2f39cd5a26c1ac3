/**
 * Marks the part of the page stream between the opening and closing page-state tag (41).
 */
public final class PageState
{
}
