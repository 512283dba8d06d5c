/*
 * Holds a place lookup result: place and OSM ids, OSM type, coordinates, display name, category,
 * type and icon. Only getters are declared, so each field stays null unless it is set from outside
 * this class.
 */
package valnovex.phototracker.model;

public class MapPlaceInfo {

    private Long place_id;
    private String osm_type;
    private Long osm_id;
    /**
     * Boxed, so a missing coordinate reads as null rather than 0.
     */
    private Double lat;
    private Double lon;
    private String display_name;
    private String category;
    private String type;
    private String icon;

    public Long getPlace_id() {
        return place_id;
    }

    public String getOsm_type() {
        return osm_type;
    }

    public Long getOsm_id() {
        return osm_id;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }
}
