/*
 * Keeps a static, insertion-ordered table from country name to international dialing code and
 * answers lookups in both directions. The static block fills the table once, when the class loads,
 * through updateLangeuage, which only calls enUs; fr holds French names that are written into the
 * same table. getCountrys copies the names in table order, getNumberByCountry does a direct key
 * lookup, and getCountryByNumber scans the entries in order and returns the first match. Several
 * countries share a code, so the answer of the reverse lookup depends on the order of the puts in
 * enUs.
 */
package cn.calvadex.client.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 国家电话对照表
 */

public class CountryPhone {

    /**
     * Keys are country names; values are dialing codes as digit strings with no leading plus, e.g.
     * China maps to "86". LinkedHashMap keeps insertion order, which both getCountrys and
     * getCountryByNumber rely on, and putting an existing key again keeps its first position. This
     * declaration must stay above the static block, because static initialisers run in source
     * order: below it, phones would still be null when the block calls updateLangeuage.
     */
    private static final LinkedHashMap<String,String> phones = new LinkedHashMap<String,String>();
    static {
        // Runs once on class load, so every static method below sees the full English table
        // without any setup call.
        updateLangeuage();
    }

    /**
     * 目前只加载英语数据
     */

    public static void updateLangeuage(){
        // A second call puts the same keys with the same values again, which changes neither the
        // contents nor the order of the map; nothing is ever removed here.
        enUs();
    }

    /**
     * 获取国家列表
     * @return
     */
    public static List<String> getCountrys(){
        // Builds a new list on each call, so callers may sort or edit it without touching phones.
        // The order follows insertion: Afghanistan comes first and Åland Islands comes last,
        // because enUs puts Åland at the end rather than sorting it with the other A names.
        List<String> countrys = new ArrayList<String>();
        Set<String> sets = phones.keySet();
        // toArray walks the key set in the map's iteration order, which is insertion order.
        Object[] strs = sets.toArray();
        // strs has exactly phones.size() elements, because both come from the same map with no
        // change in between, so the index never runs past the array.
        for(int i = 0; i < phones.size(); i++){
            countrys.add((String)strs[i]);
        }
        return countrys;
    }

    /**
     * 通过国家获取电话前缀
     * @param country
     * @return
     */
    public static String getNumberByCountry(String country){
        // Exact, case-sensitive key match. An unknown name or null gives null here, unlike the
        // empty string from getCountryByNumber. Example: "China" gives "86", but "china" gives
        // null.
        return phones.get(country);
    }

    /**
     * 通过电话前缀获取国家
     * @param number
     * @return
     */
    public static String getCountryByNumber(String number){
        // Linear scan in insertion order that stops at the first country whose code equals number.
        // Shared codes therefore resolve to whichever country was put first: "1" gives Canada and
        // never United States, "7" gives Kazakhstan, "39" gives Italy, and "262" gives Mayotte
        // rather than Réunion. The number must match the stored string exactly, so "+86" or "086"
        // finds nothing.
        for (Map.Entry<String, String> entry : phones.entrySet()) {
            // equals is called on the stored value, which is never null in enUs, so a null number
            // does not throw; it never matches and falls through to the empty string.
            if(entry.getValue().equals(number)){
                return entry.getKey();
            }
        }
        // No match is signalled by an empty string, not null, so callers must test it with isEmpty
        // rather than compare it with null.
        return "";
    }

    /**
     * 英语
     */

    private static void enUs(){
        // Codes that carry area digits run together are stored as one string, e.g. American Samoa
        // "1684" (1 + 684). getCountryByNumber("1") therefore does not match them, and
        // getCountryByNumber("1684") returns only American Samoa.
        phones.put("Afghanistan", "93");
        phones.put("Albania", "355");
        phones.put("Algeria", "213");
        phones.put("American Samoa", "1684");
        phones.put("Andorra", "376");
        phones.put("Angola", "244");
        phones.put("Anguilla", "1264");
        phones.put("Antigua and Barbuda", "1268");
        phones.put("Argentina", "54");
        phones.put("Armenia", "374");
        phones.put("Aruba", "297");
        phones.put("Australia", "61");
        phones.put("Austria", "43");
        phones.put("Azerbaijan", "994");
        phones.put("Bahamas", "1242");
        phones.put("Bahrain", "973");
        phones.put("Bangladesh", "880");
        phones.put("Barbados", "1246");
        phones.put("Belarus", "375");
        phones.put("Belgium", "32");
        phones.put("Belize", "501");
        phones.put("Benin", "229");
        phones.put("Bermuda", "1441");
        phones.put("Bhutan", "975");
        phones.put("Bolivia", "591");
        phones.put("Bosnia and Herzegovina", "387");
        phones.put("Botswana", "267");
        phones.put("Brazil", "55");
        phones.put("British Indian Ocean Territory", "246");
        phones.put("British Virgin Islands", "1284");
        phones.put("Brunei", "673");
        phones.put("Bulgaria", "359");
        phones.put("Burkina Faso", "226");
        phones.put("Burundi", "257");
        phones.put("Cambodia", "855");
        phones.put("Cameroon", "237");
        // This is the first entry with code "1". Dominican Republic, Puerto Rico and United States
        // share that code further down, so the reverse lookup of "1" stops here.
        phones.put("Canada", "1");
        phones.put("Cape Verde", "238");
        phones.put("Caribbean Netherlands", "599");
        phones.put("Cayman Islands", "1345");
        phones.put("Central African Republic", "236");
        phones.put("Chad", "235");
        phones.put("Chile", "56");
        phones.put("China", "86");
        phones.put("Christmas Island", "61");
        phones.put("Cocos (Keeling) Islands", "61");
        phones.put("Colombia", "57");
        phones.put("Comoros", "269");
        phones.put("Congo (DRC)", "243");
        phones.put("Congo (Republic)", "242");
        phones.put("Cook Islands", "682");
        phones.put("Costa Rica", "506");
        phones.put("Côte d’Ivoire", "225");
        phones.put("Croatia", "385");
        phones.put("Cuba", "53");
        phones.put("Curaçao", "599");
        phones.put("Cyprus", "357");
        phones.put("Czech Republic", "420");
        phones.put("Denmark", "45");
        phones.put("Djibouti", "253");
        phones.put("Dominica", "1767");
        phones.put("Dominican Republic", "1");
        phones.put("Ecuador", "593");
        phones.put("Egypt", "20");
        phones.put("El Salvador", "503");
        phones.put("Equatorial Guinea", "240");
        phones.put("Eritrea", "291");
        phones.put("Estonia", "372");
        phones.put("Ethiopia", "251");
        phones.put("Falkland Islands", "500");
        phones.put("Faroe Islands", "298");
        phones.put("Fiji", "679");
        phones.put("Finland", "358");
        phones.put("France", "33");
        phones.put("French Guiana", "594");
        phones.put("French Polynesia", "689");
        phones.put("Gabon", "241");
        phones.put("Gambia", "220");
        phones.put("Georgia", "995");
        phones.put("Germany", "49");
        phones.put("Ghana", "233");
        phones.put("Gibraltar", "350");
        phones.put("Greece", "30");
        phones.put("Greenland", "299");
        phones.put("Grenada", "1473");
        phones.put("Guadeloupe", "590");
        phones.put("Guam", "1671");
        phones.put("Guatemala", "502");
        // Guernsey is put before Isle of Man, Jersey and United Kingdom, which all use "44", so
        // getCountryByNumber("44") returns Guernsey.
        phones.put("Guernsey", "44");
        phones.put("Guinea", "224");
        phones.put("Guinea-Bissau", "245");
        phones.put("Guyana", "592");
        phones.put("Haiti", "509");
        phones.put("Honduras", "504");
        phones.put("Hong Kong", "852");
        phones.put("Hungary", "36");
        phones.put("Iceland", "354");
        phones.put("India", "91");
        phones.put("Indonesia", "62");
        phones.put("Iran", "98");
        phones.put("Iraq", "964");
        phones.put("Ireland", "353");
        phones.put("Isle of Man", "44");
        phones.put("Israel", "972");
        phones.put("Italy", "39");
        phones.put("Jamaica", "1876");
        phones.put("Japan", "81");
        phones.put("Jersey", "44");
        phones.put("Jordan", "962");
        // Kazakhstan and Russia both use "7"; Kazakhstan is put first, so it is the one the
        // reverse lookup returns.
        phones.put("Kazakhstan", "7");
        phones.put("Kenya", "254");
        phones.put("Kiribati", "686");
        phones.put("Kuwait", "965");
        phones.put("Kyrgyzstan", "996");
        phones.put("Laos", "856");
        phones.put("Latvia", "371");
        phones.put("Lebanon", "961");
        phones.put("Lesotho", "266");
        phones.put("Liberia", "231");
        phones.put("Libya", "218");
        phones.put("Liechtenstein", "423");
        phones.put("Lithuania", "370");
        phones.put("Luxembourg", "352");
        phones.put("Macau", "853");
        phones.put("Macedonia", "389");
        phones.put("Madagascar", "261");
        phones.put("Malawi", "265");
        phones.put("Malaysia", "60");
        phones.put("Maldives", "960");
        phones.put("Mali", "223");
        phones.put("Malta", "356");
        phones.put("Marshall Islands", "692");
        phones.put("Martinique", "596");
        phones.put("Mauritania", "222");
        phones.put("Mauritius", "230");
        phones.put("Mayotte", "262");
        phones.put("Mexico", "52");
        phones.put("Micronesia", "691");
        phones.put("Moldova", "373");
        phones.put("Monaco", "377");
        phones.put("Mongolia", "976");
        phones.put("Montenegro", "382");
        phones.put("Montserrat", "1664");
        phones.put("Morocco", "212");
        phones.put("Mozambique", "258");
        phones.put("Myanmar", "95");
        phones.put("Namibia", "264");
        phones.put("Nauru", "674");
        phones.put("Nepal", "977");
        phones.put("Netherlands", "31");
        phones.put("New Caledonia", "687");
        phones.put("New Zealand", "64");
        phones.put("Nicaragua", "505");
        phones.put("Niger", "227");
        phones.put("Nigeria", "234");
        phones.put("Niue", "683");
        phones.put("Norfolk Island", "672");
        phones.put("North Korea", "850");
        phones.put("Northern Mariana Islands", "1670");
        phones.put("Norway", "47");
        phones.put("Oman", "968");
        phones.put("Pakistan", "92");
        phones.put("Palau", "680");
        phones.put("Palestine", "970");
        phones.put("Panama", "507");
        phones.put("Papua New Guinea", "675");
        phones.put("Paraguay", "595");
        phones.put("Peru", "51");
        phones.put("Philippines", "63");
        phones.put("Poland", "48");
        phones.put("Portugal", "351");
        phones.put("Puerto Rico", "1");
        phones.put("Qatar", "974");
        phones.put("Réunion", "262");
        phones.put("Romania", "40");
        phones.put("Russia", "7");
        phones.put("Rwanda", "250");
        phones.put("Saint Barthélemy", "590");
        phones.put("Saint Helena", "290");
        phones.put("Saint Kitts and Nevis", "1869");
        phones.put("Saint Lucia", "1758");
        phones.put("Saint Martin", "590");
        phones.put("Saint Pierre and Miquelon", "508");
        phones.put("Saint Vincent and the Grenadines", "1784");
        phones.put("Samoa", "685");
        phones.put("San Marino", "378");
        phones.put("São Tomé and Príncipe", "239");
        phones.put("Saudi Arabia", "966");
        phones.put("Senegal", "221");
        phones.put("Serbia", "381");
        phones.put("Seychelles", "248");
        phones.put("Sierra Leone", "232");
        phones.put("Singapore", "65");
        phones.put("Sint Maarten", "1721");
        phones.put("Slovakia", "421");
        phones.put("Slovenia", "386");
        phones.put("Solomon Islands", "677");
        phones.put("Somalia", "252");
        phones.put("South Africa", "27");
        phones.put("South Korea", "82");
        phones.put("South Sudan", "211");
        phones.put("Spain", "34");
        phones.put("Sri Lanka", "94");
        phones.put("Sudan", "249");
        phones.put("Suriname", "597");
        // Svalbard and Jan Mayen shares "47" with Norway, which was put earlier and so wins in
        // getCountryByNumber.
        phones.put("Svalbard and Jan Mayen", "47");
        phones.put("Swaziland", "268");
        phones.put("Sweden", "46");
        phones.put("Switzerland", "41");
        phones.put("Syria", "963");
        phones.put("Taiwan", "886");
        phones.put("Tajikistan", "992");
        phones.put("Tanzania", "255");
        phones.put("Thailand", "66");
        phones.put("Timor-Leste", "670");
        phones.put("Togo", "228");
        phones.put("Tokelau", "690");
        phones.put("Tonga", "676");
        phones.put("Trinidad and Tobago", "1868");
        phones.put("Tunisia", "216");
        phones.put("Turkey", "90");
        phones.put("Turkmenistan", "993");
        phones.put("Turks and Caicos Islands", "1649");
        phones.put("Tuvalu", "688");
        phones.put("U.S. Virgin Islands", "1340");
        phones.put("Uganda", "256");
        phones.put("Ukraine", "380");
        phones.put("United Arab Emirates", "971");
        phones.put("United Kingdom", "44");
        // United States is reached only through getNumberByCountry; the reverse lookup of "1" has
        // already returned Canada.
        phones.put("United States", "1");
        phones.put("Uruguay", "598");
        phones.put("Uzbekistan", "998");
        phones.put("Vanuatu", "678");
        phones.put("Vatican City", "39");
        phones.put("Venezuela", "58");
        phones.put("Vietnam", "84");
        phones.put("Wallis and Futuna", "681");
        phones.put("Western Sahara", "212");
        phones.put("Yemen", "967");
        phones.put("Zambia", "260");
        phones.put("Zimbabwe", "263");
        // Put last even though Å sorts with A, so it is the last item of getCountrys. It shares
        // "358" with Finland, which the reverse lookup finds first.
        phones.put("Åland Islands", "358");
    }

    /**
     * 法语
     */

    private static void fr(){
        // Writes into the same phones map as enUs, so these names are added next to the English
        // ones rather than replacing them. Keys spelled the same in both lists, such as
        // Afghanistan or Angola, keep their position from the English list and receive the same
        // code again.
        phones.put("Afghanistan","93");
        phones.put("Albanie","355");
        phones.put("Algérie","213");
        phones.put("Andorre","376");
        phones.put("Angola","244");
        phones.put("Anguilla","1264");
        // Like several French keys, this one ends in a space. getNumberByCountry matches keys
        // exactly, so such a name is found only when the trailing space is included.
        phones.put("Antigua-et-Barbuda ","1268");
        phones.put("Argentine","54");
        phones.put("Arménie","374");
        phones.put("Aruba","297");
        phones.put("Australie","61");
        phones.put("Autriche","43");
        phones.put("Azerbaïdjan","994");
        phones.put("Allemagne","49");
        phones.put("Arabie Saoudite","966");
        phones.put("Afrique du Sud","27");
        phones.put("Bahamas","1242");
        phones.put("Bahreïn","973");
        phones.put("Bangladesh","880");
        phones.put("Barbade","1246");
        phones.put("Biélorussie","375");
        phones.put("Belgique","32");
        phones.put("Belize","501");
        phones.put("Bénin","229");
        phones.put("Bermudes","1441");
        phones.put("Bhoutan","975");
        phones.put("Bolivie","591");
        phones.put("Bosnie-Herzégovine","387");
        phones.put("Botswana","267");
        phones.put("Brésil","55");
        phones.put("Brunei","673");
        phones.put("Bulgarie","359");
        phones.put("Burkina Faso","226");
        phones.put("Burundi","257");
        phones.put("Cambodge","855");
        phones.put("Cameroun","237");
        phones.put("Cité du Vatican","39");
        // Canada is also put first among the French entries with code "1", ahead of Porto Rico,
        // République Dominicaine and États-Unis.
        phones.put("Canada","1");
        phones.put("Cap-Vert","238");
        phones.put("Chad","235");
        phones.put("Chili","56");
        phones.put("Chine","86");
        phones.put("Colombie","57");
        phones.put("Comores ","269");
        phones.put("Congo (RDC) ","243");
        phones.put("Congo (République)","242");
        phones.put("Corée du Nord","850");
        phones.put("Costa Rica ","506");
        phones.put("Côte d'Ivoire","225");
        phones.put("Croatie ","385");
        phones.put("Cuba ","53");
        phones.put("Curaçao","599");
        phones.put("Chypre ","357");
        phones.put("Corée du Sud","82");
        phones.put("Danemark ","45");
        phones.put("Djibouti ","253");
        phones.put("Dominique ","1767");
        phones.put("Estonie ","372");
        phones.put("Espagne","34");
        phones.put("Fidji ","679");
        phones.put("Finlande ","358");
        phones.put("France ","33");
        phones.put("Guyane française","594");
        phones.put("Guinée équatoriale","240");
        phones.put("Gabon","241");
        phones.put("Gambie","220");
        phones.put("Géorgie","995");
        phones.put("Ghana","233");
        phones.put("Gibraltar","350");
        phones.put("Grèce","30");
        phones.put("Groenland ","299");
        phones.put("Grenade","1473");
        phones.put("Guadeloupe ","590");
        phones.put("Guam","1671");
        phones.put("Guatemala ","502");
        phones.put("Guernesey ","44");
        phones.put("Guinée","224");
        phones.put("Guinée-Bissau","245");
        phones.put("Guyane","592");
        phones.put("Haïti","509");
        phones.put("Honduras","504");
        phones.put("Hong Kong","852");
        phones.put("Hongrie","36");
        phones.put("Iles Salomon","677");
        phones.put("Islande","354");
        phones.put("Inde","91");
        phones.put("Indonésie","62");
        phones.put("Iran","98");
        phones.put("Irak","964");
        phones.put("Irlande","353");
        phones.put("Israël","972");
        phones.put("Italie ","39");
        phones.put("Iles Marshall","692");
        phones.put("Ile Maurice","230");
        phones.put("Jamaïque","1876");
        phones.put("Japon","81");
        phones.put("Jersey","44");
        phones.put("Jordanie","962");
        phones.put("Kazakhstan","7");
        phones.put("Kenya","254");
        phones.put("Kiribati","686");
        phones.put("Koweit","965");
        phones.put("Kirghizstan","996");
        phones.put("Laos","856");
        phones.put("Lettonie","371");
        phones.put("Liban","961");
        phones.put("Lesotho","266");
        phones.put("Libéria","231");
        phones.put("Libye","218");
        phones.put("Liechtenstein","423");
        phones.put("Lituanie","370");
        phones.put("Luxembourg","352");
        phones.put("Macao","853");
        phones.put("Macédoine","389");
        phones.put("Madagascar","261");
        phones.put("Malawi","265");
        phones.put("Malaisie","60");
        phones.put("Maldives","960");
        phones.put("Mali","223");
        phones.put("Malte","356");
        phones.put("Martinique","596");
        phones.put("Mauritanie","222");
        phones.put("Mayotte","262");
        phones.put("Mexique","52");
        phones.put("Micronésie","691");
        phones.put("Moldavie","373");
        phones.put("Monaco","377");
        phones.put("Mongolie","976");
        phones.put("Monténégro","382");
        phones.put("Montserrat","1664");
        phones.put("Maroc","212");
        phones.put("Mozambique","258");
        phones.put("Myanmar","95");
        phones.put("Namibie","264");
        phones.put("Nauru","674");
        phones.put("Népal","977");
        phones.put("Nouvelle Calédonie","687");
        phones.put("Nouvelle-Zélande","64");
        phones.put("Nicaragua","505");
        phones.put("Niger","227");
        phones.put("Nigéria","234");
        phones.put("Niue","683");
        phones.put("Norvège","47");
        phones.put("Oman","968");
        phones.put("Ouganda","256");
        phones.put("Ouzbékistan","998");
        phones.put("Pakistan","92");
        phones.put("Pays-Bas","31");
        phones.put("Palau","680");
        phones.put("Palestine","970");
        phones.put("Panama","507");
        phones.put("Papouasie-Nouvelle-Guinée","675");
        phones.put("Paraguay","595");
        phones.put("Pérou","51");
        phones.put("Philippines","63");
        phones.put("Pologne","48");
        phones.put("Portugal","351");
        phones.put("Porto Rico","1");
        phones.put("Polynésie française","689");
        phones.put("Pays-Bas caribéens","599");
        phones.put("Qatar","974");
        phones.put("Réunion","262");
        phones.put("Roumanie","40");
        phones.put("Russie","7");
        phones.put("Rwanda","250");
        phones.put("Royaume-Uni","44");
        phones.put("République Dominicaine","1");
        phones.put("République Tchèque","420");
        phones.put("République centrafricaine","236");
        phones.put("Saint Barthélemy","590");
        phones.put("Sainte-Hélène","290");
        phones.put("Saint-Kitts-et-Nevis","1869");
        phones.put("Sainte-Lucie","1758");
        phones.put("Sahara Occidental","212");
        // "Saint Martin" (590) and "Saint-Martin" (1721) differ only by the hyphen, so they are
        // stored as two separate keys with different codes.
        phones.put("Saint Martin","590");
        phones.put("Saint-Pierre-et-Miquelon","508");
        phones.put("Saint-Vincent-et-les-Grenadines","1784");
        phones.put("Samoa","685");
        phones.put("Salvador","503");
        phones.put("San Marino","378");
        phones.put("Séné Tomé et Príncipe","239");
        phones.put("Sénégal","221");
        phones.put("Serbie","381");
        phones.put("Seychelles","248");
        phones.put("Sierra Leone","232");
        phones.put("Singapour","65");
        phones.put("Saint-Martin","1721");
        phones.put("Slovaquie","421");
        phones.put("Slovénie","386");
        phones.put("Samoa américaines","1684");
        phones.put("Somalie","252");
        phones.put("Soudan du Sud","211");
        phones.put("Sri Lanka","94");
        phones.put("Soudan","249");
        phones.put("Suriname","597");
        phones.put("Svalbard et Jan Mayen","47");
        phones.put("Swaziland","268");
        phones.put("Suède","46");
        phones.put("Suisse","41");
        phones.put("Syrie","963");
        phones.put("Taiwan","886");
        phones.put("Territoire britannique de l'océan Indien","246");
        phones.put("Tanzanie","255");
        phones.put("Thaïlande","66");
        phones.put("Timor Leste","670");
        phones.put("Togo","228");
        phones.put("Tokélaou","690");
        phones.put("Tonga","676");
        phones.put("Trinité-et-Tobago","1868");
        phones.put("Tunisie","216");
        phones.put("Turquie","90");
        phones.put("Turkménistan","993");
        phones.put("Tuvalu","688");
        phones.put("Ukraine","380");
        phones.put("Uruguay","598");
        phones.put("Vanuatu","678");
        phones.put("Venezuela","58");
        phones.put("Viêt-Nam","84");
        phones.put("Wallis et Futuna","681");
        phones.put("Yémen","967");
        phones.put("Zambie","260");
        phones.put("Zimbabwe","263");
        // The accented names from here on are put after the rest of the French list, so they come
        // after Zimbabwe in table order rather than under their first letter.
        phones.put("Îles Aland","358");
        phones.put("île de Man","44");
        phones.put("Îles Vierges américaines","1340");
        phones.put("Îles Vierges britanniques","1284");
        phones.put("Îles Caïmans","1345");
        phones.put("Île Christmas","61");
        phones.put("Îles Cocos (Keeling)","61");
        phones.put("Îles Cook","682");
        phones.put("Îles Malouines","500");
        phones.put("Îles Féroé","298");
        phones.put("Île de Norfolk","672");
        phones.put("Îles Mariannes du Nord","1670");
        phones.put("Îles Turques et Caïques","1649");
        phones.put("Équateur","593");
        phones.put("Égypte","20");
        phones.put("Érythrée","291");
        phones.put("Éthiopie","251");
        phones.put("Émirats arabes unis","971");
        // États-Unis is put after the French Canada entry with the same code "1", so a reverse
        // lookup of "1" never returns it.
        phones.put("États-Unis","1");
    }
}
