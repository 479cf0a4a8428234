/*
 * Empty marker interface in this package; it declares no members.
 */
package app.epg;

public interface EpgTag {
}
