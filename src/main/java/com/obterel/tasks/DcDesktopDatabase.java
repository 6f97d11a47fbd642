/*
 * Keeps devices, users, dives and locations in in-memory sorted maps backed by JSON text files
 * under a Ratio-Computers folder in the user's home, and loads all four sets when the single
 * instance is built. Devices, users and locations live in shared files at that root. Dives are
 * read from and written to a subfolder named after the serial number fixed at construction.
 * Lookups such as getUserByDeviceSN, getDive and getLocation insert a new entry when none matches,
 * but only updateJsonDB rewrites the files, with DBPolicies choosing which ones; addDevice is the
 * one method here that calls it itself.
 */
package com.obterel.tasks;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.jsondata.DevicesJsonData;
import com.obterel.jsondata.DivesJsonData;
import com.obterel.jsondata.LocationsJsonData;
import com.obterel.jsondata.UsersJsonData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcDesktopDatabase {

    private static final Logger Log = LoggerFactory.getLogger(DcToolContext.class);

    @NotNull
    public static DcDesktopDatabase getInstance() {
        return singleton;
    }

    /**
     * Created while the class initialises, so the first getInstance call runs the constructor,
     * which reads every file and asks DcToolContext for the serial number.
     */
    private static final DcDesktopDatabase singleton = new DcDesktopDatabase();
    /**
     * Every file path below is this folder plus slash-joined names; the constructor assigns
     * the same value again.
     */
    public String ROOT_PATH = System.getProperty("user.home")+"/Ratio-Computers/";


    public static final String JSON_DEVICES_FILE = "devices.txt";
    public static final String JSON_USERS_FILE = "users.txt";
    public static final String JSON_DIVES_FILE = "dives.txt";
    public static final String JSON_LOCATION_FILE = "locations.txt";

    /**
     * Chooses the dives subfolder both when loading and in updateJsonDB. If another serial is
     * assigned later, a DIVES write goes to the new folder while dives still holds what was read
     * from the old one.
     */
    public String currentDeviceSN = "";

    //HASH MAP per i dati
    protected TreeMap<String, DevicesJsonData> devices = new TreeMap<>(); // Map<SN,DeviceData>
    /**
     * Sorted maps make updateJsonDB write entries in ascending key order; a later record with an
     * existing key replaces the earlier one.
     */
    protected TreeMap<Integer, UsersJsonData> users = new TreeMap<>(); // Map<UserId,UserData>
    protected TreeMap<Integer, DivesJsonData> dives = new TreeMap<>(); // Map<DiveId, DiveData>
    /**
     * The key is the name and point joined with no separator, so name "ab" with point "c" and name
     * "a" with point "bc" share the key "abc".
     */
    protected TreeMap<String, LocationsJsonData> locations = new TreeMap<>(); // Map<Name+Point, LocationData>

    /**
     * Reused by the device, user and location loaders, so after construction it refers to the
     * locations file.
     */
    private File dbFile;

    public DcDesktopDatabase() {

        ROOT_PATH = System.getProperty("user.home")+"/Ratio-Computers/";
        // Must be set before initDivesMap runs, since that method builds the per-device folder
        // path from it.
        currentDeviceSN = DcToolContext.getInstance().getDcDescriptor().serialNumber.toString();
        Log.trace("TODO TODO TODO QUI BISOGNA DEFINIRE IL DEVICE IN BASE A SE SI é CONNESSI O NO");

        //DA QUI INIZIO A CARICARE I DATI DAL FILE E GENERO LE MAPPE JSON DATA
        initDevicesMap();
        initUsersMap();
        initDivesMap();
        initLocationsMap();
    }

    /**
     * createNewFile leaves an existing file untouched and creates an empty one otherwise. A
     * non-empty file is parsed as one object whose JSONKEY_MAP array holds device records, each
     * stored under its serial number. The root folder is created first when missing, so the
     * loaders after this one find it; an IOException is printed and leaves the map with whatever
     * was loaded before it.
     */
    private void initDevicesMap(){
        dbFile = new File(ROOT_PATH +"/" + JSON_DEVICES_FILE);
        try {
            dbFile.getParentFile().mkdirs();
            dbFile.createNewFile();
            Log.trace("HO CREATO IL FILE DEI DEVICES ");
            // Skips parsing a freshly created empty file, where readObject would throw an
            // unchecked parse error that these catches do not handle.
            if(dbFile.length() > 0) {
                //Non è vuoto
                InputStream fis = new FileInputStream(dbFile);
                JsonReader reader = Json.createReader(fis);
                JsonObject jsonDB = reader.readObject();
                JsonArray devicesArray = jsonDB.getJsonArray(DevicesJsonData.JSONKEY_MAP);
                for (int i = 0; i < devicesArray.size(); i++) {
                    JsonObject jsonObject = (JsonObject) devicesArray.get(i);
                    String sn = jsonObject.getString(DevicesJsonData.JSONKEY_SERIALNUMBER);
                    DevicesJsonData dd = DevicesJsonData.fromJsonObject(jsonObject);
                    devices.put(sn,dd);
                    // Raises the static lastId to at least the highest loaded id: loaded ids 3 and
                    // 7 with lastId at 5 leave it at 7.
                    DevicesJsonData.lastId = Math.max(DevicesJsonData.lastId,dd.getId());
                }
                reader.close();
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the device loader: users are keyed by the integer user id read from each
     * record, and UsersJsonData.lastId is raised to the highest id found.
     */
    private void initUsersMap(){
        dbFile = new File(ROOT_PATH +"/" + JSON_USERS_FILE);
        Log.trace("CREATO FILE USERS");

        try {

            dbFile.createNewFile();

            if(dbFile.length() > 0) {
                //Non è vuoto
                InputStream fis = new FileInputStream(dbFile);
                JsonReader reader = Json.createReader(fis);
                JsonObject jsonDB = reader.readObject();
                JsonArray usersArray = jsonDB.getJsonArray(UsersJsonData.JSONKEY_MAP);
                for (int i = 0; i < usersArray.size(); i++) {
                    JsonObject jsonObject = usersArray.getJsonObject(i);
                    UsersJsonData ud = UsersJsonData.fromJsonObject(jsonObject);
                    users.put(jsonObject.getInt(UsersJsonData.JSONKEY_USERID),ud);
                    UsersJsonData.lastId = Math.max(UsersJsonData.lastId,ud.getUserId());

                }
                reader.close();
                fis.close();
                Log.trace("FINE LETTURA USERS");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initDivesMap(){
        Log.trace("CREATO FILE DIVES");

        // Emptied first so the map holds only what the current device's file contains.
        dives.clear();
        try {
            //Leggo il file DIVES dalla cartella del device se esiste, leggo i dati e aggiorno il DB dives

            Log.trace("CONTROLLO SE ESISTE LA CARTELLA DEL DEVICE E LA CREO IN CASO NEGATIVO");
            File fd = new File(ROOT_PATH + "/" + currentDeviceSN);
            // mkdir creates only the last folder; initDevicesMap has already created the root.
            if (!fd.exists())
                fd.mkdir();

            Log.trace("CONTROLLO SE ESISTE IL FILE DIVES.txt E ALTRIMENTI LO CREO");

            // The file name is written out here, but updateJsonDB uses JSON_DIVES_FILE; both must
            // stay equal for saved dives to be read back.
            File fc = new File(ROOT_PATH + "/" + currentDeviceSN + "/dives.txt");
            if (!fc.exists())
                fc.createNewFile();


            Log.trace("LEGGO IL FILE DIVES SE ESISTE E GENERO IL DB");
            if(fc.length() > 0) {
                InputStream fis = new FileInputStream(fc);
                JsonReader reader = Json.createReader(fis);
                JsonObject jsonDB = reader.readObject();
                JsonArray array = jsonDB.getJsonArray(DivesJsonData.JSONKEY_MAP);
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jsonObject = array.getJsonObject(i);
                    DivesJsonData dd = DivesJsonData.fromJsonObject(jsonObject);
                    dives.put(jsonObject.getInt(DivesJsonData.JSONKEY_DIVEID), dd);
                }
                reader.close();
                fis.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locations are keyed by their stored location id, which getLocation sets to name plus point,
     * so records written by this class are found again by the same name and point.
     */
    private void initLocationsMap(){
        Log.trace("CREATO FILE LOCATIONS");

        dbFile = new File(ROOT_PATH +"/" + JSON_LOCATION_FILE);
        try {
            dbFile.createNewFile();
            if(dbFile.length() > 0) {
                //Non è vuoto
                InputStream fis = new FileInputStream(dbFile);
                JsonReader reader = Json.createReader(fis);
                JsonObject jsonDB = reader.readObject();
                JsonArray locationsArray = jsonDB.getJsonArray(LocationsJsonData.JSONKEY_MAP);
                for (int i = 0; i < locationsArray.size(); i++) {
                    JsonObject jsonObject = locationsArray.getJsonObject(i);
                    LocationsJsonData ld = LocationsJsonData.fromJsonObject(jsonObject);
                    locations.put(jsonObject.getString(LocationsJsonData.JSONKEY_LOCATIONID), ld);

                }
                reader.close();
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Metodo che va a controllare se nella mappa è già inserito un certo device
     * In caso positivo non lo andrà ad aggiungere ripetendo l'aggiunta
     */
    public void addDevice(DcEquipmentBase dcBase){
        Log.trace("AGGIUNGO DEVICE ALLA MAPPA SE NON ESISTE GIA");
        DevicesJsonData dd = DevicesJsonData.fromEquipment(dcBase);
        // A device already present is left as it is, even if dcBase carries other data. The check
        // uses dcBase's serial while the put uses the converted record's, so the two must give the
        // same string.
        if(!devices.containsKey(dcBase.serialNumber.toString())) {
            devices.put(dd.getSerialNumber(), dd);
            Log.trace("AGGIORNO O CREO L'UTENTE CON IL NUOVO DEVICE");
            // getUserByDeviceSN finds the owner through the device just added and creates that
            // user in the map when missing.
            UsersJsonData ud = getUserByDeviceSN(dd.getSerialNumber());
            if (ud!= null)
                ud.addDevice(dd.getSerialNumber());
            // ALL makes updateJsonDB rewrite all four files, which is how the user change also
            // reaches disk.
            updateJsonDB(Arrays.asList(DBPolicies.DEVICES, DBPolicies.ALL));
        }
    }

    /**
     * Funzione che ritorna il JSONData con i dati dell'utente associato al device con serial number passato
     * Nel caso non esiste l'utente viene creato l'utente e ritornato dalla funziuone
     */
    public UsersJsonData getUserByDeviceSN(String serialnumber){
        if(!devices.containsKey(serialnumber))
            return null;
        // The user id comes from the device record, so several devices with the same id share one
        // user.
        int uid = devices.get(serialnumber).getUserId();
        if(users.containsKey(uid))
            return users.get(uid);
        // Ho un device ma non l'utente associato, creo l'utente associato al device
        UsersJsonData ud = new UsersJsonData();
        // The new user holds only the id and stays in memory until a USERS or ALL update.
        ud.setUserId(uid);
        users.put(uid,ud);
        return ud;
    }

    /**
     * Metodo che ritorna tutti i dive associati al device corrente
     */
    public ArrayList<DivesJsonData> getAllDives() {
        // The list is new and in ascending dive id order, but its elements are the map's own
        // objects, so changing one changes the stored dive.
        return new ArrayList<>(dives.values());
    }

    /**
     * Ritorna il dive con l'id del device e il dive Id passato
     */
    public DivesJsonData getDive(String deviceSN, int diveId){
        Log.trace("@@ GetDive ID: {}  DEVICE: {} ", diveId, deviceSN);
        // Looks up by dive id alone, because the map holds only the current device's dives;
        // deviceSN is used just to fill a newly created dive.
        if(dives.containsKey(diveId)){
            return dives.get(diveId);
        }else{
            //se il dive non esiste lo creo e lo aggiungo
            DivesJsonData dv = new DivesJsonData();
            dv.setDiveId(diveId);
            dv.setDeviceId(deviceSN);
            dives.put(diveId,dv);
            return dv;
        }
    }

    public LocationsJsonData getLocation(String name, String point){
        Log.trace("@@ CERCO LOCATION: CHIAVE LOCATION: NOME + PUNTO... DA RIVEDERE");
        // Example: name "Reef" and point "A" look up key "ReefA". A miss creates a location with
        // that id, kept in memory until a LOCATIONS or ALL update.
        if(locations.containsKey(name+point)){
            return locations.get(name+point);
        }else{
            //Non esiste la location la creo
            Log.trace("NON ESISTE PER CUI NE CREO UNA NUOVA");
            LocationsJsonData loc = new LocationsJsonData();
            loc.setLocationId(name+point);
            loc.setLocationName(name);
            loc.setLocationPoint(point);
            locations.put(name+point,loc);
            return loc;
        }
    }


    public void updateJsonDB(DBPolicies dbPolicy){
        updateJsonDB(Arrays.asList(dbPolicy));
    }

    /**
     * Metodo per l'aggiornamento del DB
     */
    public void updateJsonDB(List<DBPolicies> dbPolicy){

        Log.trace("AGGIORNO I JSON");
        JsonArrayBuilder devicesArray = Json.createArrayBuilder();
        JsonObjectBuilder rootObject = Json.createObjectBuilder();

        // Each selected section rebuilds its whole file from the map and overwrites it. An empty
        // policy list writes nothing, and a list of just DIVES writes only the current device's
        // dives file.
        if( (dbPolicy.contains(DBPolicies.DEVICES)) || dbPolicy.contains(DBPolicies.ALL)) {
            for (Map.Entry<String, DevicesJsonData> deviceItem : devices.entrySet()) {
                devicesArray.add(DevicesJsonData.toJsonObject(deviceItem.getValue()));
            }
            rootObject.add(DevicesJsonData.JSONKEY_MAP, devicesArray.build());
            writeJsonToFile(ROOT_PATH +"/"+ JSON_DEVICES_FILE, rootObject.build());
            Log.trace("FINE AGGIORNAMENTO DEVICES");
        }


        if( (dbPolicy.contains(DBPolicies.USERS)) ||  dbPolicy.contains(DBPolicies.ALL)) {
            JsonArrayBuilder usersArray = Json.createArrayBuilder();
            for (Map.Entry<Integer, UsersJsonData> uItem : users.entrySet()) {
                usersArray.add(UsersJsonData.toJsonObject(uItem.getValue()));
            }

            Log.trace("AGGIORNAMENTO USERS IN CORSO - creazione jsonArray");
            // A fresh builder per section keeps each file's object to its own single key.
            rootObject = Json.createObjectBuilder();

            rootObject.add(UsersJsonData.JSONKEY_MAP, usersArray.build());
            writeJsonToFile(ROOT_PATH +"/"+ JSON_USERS_FILE, rootObject.build());
        }

        if( (dbPolicy.contains(DBPolicies.DIVES)) || dbPolicy.contains(DBPolicies.ALL)) {
            JsonArrayBuilder divesArray = Json.createArrayBuilder();
            for (Map.Entry<Integer, DivesJsonData> divesItem : dives.entrySet()) {
                divesArray.add(DivesJsonData.toJsonObject(divesItem.getValue()));
            }
            rootObject = Json.createObjectBuilder();
            rootObject.add(DivesJsonData.JSONKEY_MAP, divesArray.build());
            writeJsonToFile(ROOT_PATH + "/" + currentDeviceSN + "/" +JSON_DIVES_FILE, rootObject.build());
        }

        if( (dbPolicy.contains(DBPolicies.LOCATIONS)) || dbPolicy.contains(DBPolicies.ALL)){
            Log.trace("AGGIORNAMENTO FILE LOCATIONS");
            JsonArrayBuilder locationsArray = Json.createArrayBuilder();
            Log.trace("CREO L'ARRAY DELLE LOCATION");
            for (Map.Entry<String, LocationsJsonData> locationsItem : locations.entrySet()) {
                Log.trace("STO AGGIUNGENDO LA LOCATION {}",locationsItem.getValue().getLocationId());
                locationsArray.add(LocationsJsonData.toJsonObject(locationsItem.getValue()));
            }
            rootObject = Json.createObjectBuilder();
            rootObject.add(LocationsJsonData.JSONKEY_MAP, locationsArray.build());
            writeJsonToFile(ROOT_PATH +"/"+ JSON_LOCATION_FILE, rootObject.build());
            Log.trace("FINE AGGIUNTA LOCATION");
        }

    }

    /**
     * Metodo che salva l'oggetto json sull'apposito file
     * @param path file da aprire
     * @param jsonObject da salvare
     */
    private void writeJsonToFile(String path,JsonObject jsonObject){
        OutputStream output = null;
        JsonWriter writer = null;
        try {
            Log.trace("SCRIVO TUTTO SUL FILE: {}",path);
            // The file's folder is created when missing. FileOutputStream creates or truncates the
            // file, and closing the writer also closes that stream. A FileNotFoundException, for
            // example when the path is not writable, is printed and nothing is written.
            new File(path).getParentFile().mkdirs();
            output = new FileOutputStream(path);
            //Salvo su file
            writer = Json.createWriter(output);
            writer.writeObject(jsonObject);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restituisce la lista di tutte le cartelle del database
     */
    public ObservableList getFolderList(){
        File rootFolder = new File(ROOT_PATH);
        // listFiles returns null when the root is not a readable directory, so this needs the root
        // to exist. The names come back in no guaranteed order and include each device's dives
        // folder.
        File[] files = rootFolder.listFiles();
        ArrayList<String> dirsList = new ArrayList<String>();
        for (int x=0; x < files.length; x++){
            if (files[x].isDirectory())
                dirsList.add(files[x].getName());
        }
        return FXCollections.observableArrayList(dirsList);

    }

    /**
     * ALL selects every section of updateJsonDB, whatever else is in the list.
     */
    public enum DBPolicies{
        DEVICES, USERS, DIVES, LOCATIONS, ALL
    }


}
