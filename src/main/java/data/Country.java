package data;

/** A country with its international calling code. */
public class Country {

    private final String name;
    private final String code;

    /**
     * @param name the country's name, as shown
     * @param code the calling code with its plus sign, like "+91"
     */
    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    /** The calling code with its plus sign, like "+91". */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
