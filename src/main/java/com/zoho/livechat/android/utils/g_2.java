package com.zoho.livechat.android.utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import data.Country;

/**
 * Countries and their international calling codes (ITU-T E.164 country codes; the countries of the
 * North American Numbering Plan carry their area code too, like "+1876" for Jamaica).
 */
public class g_2 {

    /** ISO 3166-1 alpha-2 code followed by the calling code, comma separated. */
    private static final String CALLING_CODES =
            "AD376,AE971,AF93,AG1268,AI1264,AL355,AM374,AN599,AO244,AQ672,AR54,AS1684,AT43,AU61,AW297,AX358,AZ994,"
            + "BA387,BB1246,BD880,BE32,BF226,BG359,BH973,BI257,BJ229,BL590,BM1441,BN673,BO591,BQ599,BR55,BS1242,"
            + "BT975,BV47,BW267,BY375,BZ501,CA1,CC61,CD243,CF236,CG242,CH41,CI225,CK682,CL56,CM237,CN86,CO57,"
            + "CR506,CU53,CV238,CW599,CX61,CY357,CZ420,DE49,DJ253,DK45,DM1767,DO1809,DZ213,EC593,EE372,EG20,"
            + "EH212,ER291,ES34,ET251,FI358,FJ679,FK500,FM691,FO298,FR33,GA241,GB44,GD1473,GE995,GF594,GG44,"
            + "GH233,GI350,GL299,GM220,GN224,GP590,GQ240,GR30,GS500,GT502,GU1671,GW245,GY592,HK852,HM672,HN504,"
            + "HR385,HT509,HU36,ID62,IE353,IL972,IM44,IN91,IO246,IQ964,IR98,IS354,IT39,JE44,JM1876,JO962,JP81,"
            + "KE254,KG996,KH855,KI686,KM269,KN1869,KP850,KR82,KW965,KY1345,KZ7,LA856,LB961,LC1758,LI423,LK94,"
            + "LR231,LS266,LT370,LU352,LV371,LY218,MA212,MC377,MD373,ME382,MF590,MG261,MH692,MK389,ML223,MM95,"
            + "MN976,MO853,MP1670,MQ596,MR222,MS1664,MT356,MU230,MV960,MW265,MX52,MY60,MZ258,NA264,NC687,NE227,"
            + "NF672,NG234,NI505,NL31,NO47,NP977,NR674,NU683,NZ64,OM968,PA507,PE51,PF689,PG675,PH63,PK92,PL48,"
            + "PM508,PN64,PR1787,PS970,PT351,PW680,PY595,QA974,RE262,RO40,RS381,RU7,RW250,SA966,SB677,SC248,"
            + "SD249,SE46,SG65,SH290,SI386,SJ47,SK421,SL232,SM378,SN221,SO252,SR597,SS211,ST239,SV503,SX1721,"
            + "SY963,SZ268,TC1649,TD235,TF262,TG228,TH66,TJ992,TK690,TL670,TM993,TN216,TO676,TR90,TT1868,TV688,"
            + "TW886,TZ255,UA380,UG256,UM1,US1,UY598,UZ998,VA39,VC1784,VE58,VG1284,VI1340,VN84,VU678,WF681,"
            + "WS685,XK383,YE967,YT262,ZA27,ZM260,ZW263";

    private static final String FALLBACK_CODE = "+1";

    private static Map<String, String> codesByIso;

    private g_2() {
    }

    /** ISO code (upper case) to calling code with its plus sign. */
    private static synchronized Map<String, String> codes() {
        if (codesByIso == null) {
            Map<String, String> map = new HashMap<>();
            for (String entry : CALLING_CODES.split(",")) {
                map.put(entry.substring(0, 2), "+" + entry.substring(2));
            }
            codesByIso = map;
        }
        return codesByIso;
    }

    /** All countries with a known calling code, sorted by name in the default locale. */
    public static ArrayList<Country> a() {
        Map<String, String> codes = codes();
        ArrayList<Country> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            String code = codes.get(iso);
            if (code != null) {
                String name = new Locale("", iso).getDisplayCountry();
                countries.add(new Country(name.isEmpty() ? iso : name, code));
            }
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country left, Country right) {
                return collator.compare(left.getName(), right.getName());
            }
        });
        return countries;
    }

    /**
     * The countries whose name holds the query, or whose calling code starts with it (with or
     * without the plus sign), ignoring case. A null or blank query gives all countries.
     */
    public static ArrayList<Country> b(String query) {
        ArrayList<Country> all = a();
        if (query == null || query.trim().isEmpty()) {
            return all;
        }
        String needle = query.trim().toLowerCase(Locale.getDefault());
        String digits = needle.startsWith("+") ? needle.substring(1) : needle;
        ArrayList<Country> matches = new ArrayList<>();
        for (Country country : all) {
            boolean nameMatches = country.getName().toLowerCase(Locale.getDefault()).contains(needle);
            boolean codeMatches = !digits.isEmpty() && country.getCode().substring(1).startsWith(digits);
            if (nameMatches || codeMatches) {
                matches.add(country);
            }
        }
        return matches;
    }

    /**
     * The calling code of a country, like "+91" for "IN" or "in". A null or unknown code gives the
     * calling code of the default locale's country, else "+1".
     */
    public static String c(String countryIso) {
        Map<String, String> codes = codes();
        if (countryIso != null) {
            String code = codes.get(countryIso.trim().toUpperCase(Locale.ROOT));
            if (code != null) {
                return code;
            }
        }
        String defaultCode = codes.get(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
        return defaultCode != null ? defaultCode : FALLBACK_CODE;
    }
}
