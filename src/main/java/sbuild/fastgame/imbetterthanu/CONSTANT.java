/*
 * Keeps app-wide mutable state in static fields: the server address, the signed-in user's profile,
 * and a shared list of logo ids with helpers to add, clear and look up its entries.
 */
package sbuild.fastgame.imbetterthanu;

import java.util.ArrayList;

public class CONSTANT{
    /**
     * The server.url system property wins when it is set; otherwise the default address is used.
     */
    public static final String URL_SERVER = System.getProperty("server.url", "https://game-server.example");

    //User status
    public static String USERNAME;
    public static String EMAIL_USER;
    public static String USER_STATUS;
    public static String USER_COUNTRY;
    public static int USER_PRIVATE_KEY;
    public static int USER_ID;
    public static int USER_RANK;
    public static int USER_MODE;
    public static ArrayList<Integer> USER_LOGO_ARRAY = new ArrayList<>();
    public static int LOGO_NOW;

    //LOGO STATUS
    public static int[] LOGO_BOOK={
            R.drawable.lg0, R.drawable.lg1, R.drawable.lg2,
            R.drawable.lg3, R.drawable.lg10m, R.drawable.lg4,
            R.drawable.lg5, R.drawable.lg6, R.drawable.lg99m,
            R.drawable.lg7
    };
    //ADMIN LOGIN: from the settings admin.email and admin.pass, never shipped in the app
    public static String AD_EMAIL=System.getProperty("admin.email");
    public static String AD_PASS=System.getProperty("admin.pass");

    public static void add(int id){
        USER_LOGO_ARRAY.add(id);
    }
    public static void clear(){
        USER_LOGO_ARRAY.clear();
    }
    /**
     * Returns -1 when the id is not in the list, and the first position when it is there more than
     * once.
     */
    public static int getIndex(int id){
        return USER_LOGO_ARRAY.indexOf(id);
    }
    /**
     * Throws IndexOutOfBoundsException unless i is between 0 and size minus one.
     */
    public static int getElementByIndex(int i){
        return  USER_LOGO_ARRAY.get(i);
    }

    /**
     * Math.random returns values in [0,1), so this is true about half the time.
     */
    public static boolean getRandomBoolean() {return (Math.random() < 0.5);}
}
