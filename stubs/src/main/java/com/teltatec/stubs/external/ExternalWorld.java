// Starts the outside-world stand-ins named in stubs/conf/external.json: the CDR register, the data
// holders, the directory server's REST side, the OAuth authorization server with its echo backend,
// and the directory server itself.
package com.teltatec.stubs.external;

import com.teltatec.stubs.Http;

import org.json.JSONObject;

public class ExternalWorld {
    public static void main(String[] args) throws Exception {
        JSONObject settings = Http.readJson(args.length > 0 ? args[0] : "stubs/conf/external.json");
        JSONObject register = settings.getJSONObject("register");
        Register.start(register.getInt("port"), Http.readJson(register.getString("seed")));
        System.out.println("CDR register on http://localhost:" + register.getInt("port"));
        for (Object item : settings.getJSONArray("dataHolders")) {
            JSONObject holder = (JSONObject) item;
            DataHolder.start(holder.getInt("port"), holder.getBoolean("par"), register.getString("jwksUri"));
            System.out.println("Data holder " + (holder.getBoolean("par") ? "with" : "without") + " PAR on http://localhost:" + holder.getInt("port"));
        }
        JSONObject directoryRest = settings.getJSONObject("directoryRest");
        DirectoryRest.start(directoryRest.getInt("port"), Http.readJson(directoryRest.getString("seed")));
        System.out.println("Directory REST side (SCIM v2, consent API) on http://localhost:" + directoryRest.getInt("port"));
        JSONObject oauth = settings.getJSONObject("oauth");
        OAuthServer.start(oauth.getInt("port"), Http.readJson(oauth.getString("seed")));
        System.out.println("OAuth authorization server and echo backend on http://localhost:" + oauth.getInt("port"));
        JSONObject directory = settings.getJSONObject("directory");
        Directory.start(directory.getInt("port"), directory.getString("baseDN"), directory.getString("ldif"));
        System.out.println("Directory (LDAP) on localhost:" + directory.getInt("port"));
    }
}
