package se.bradavo.SelvevikCore.datasets;

/**
 * A subarea of a municipality.
 */
public class ACSubarea extends ACNamedItem {
}
