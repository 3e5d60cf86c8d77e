package se.bradavo.Selvevik.adapters;

/**
 * The sectioned adapter of the ad view. ACParametersSectionAdapter does the joining: a section added
 * with a caption that is not null gets a header row before its rows, so with sections (null, 3 rows)
 * and ("", 2 rows) the header is at position 3 and the rows at 4 and 5.
 */
public abstract class ACAdViewAdapter extends ACParametersSectionAdapter {
}
