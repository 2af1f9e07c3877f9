package org.jpos.jcard.sicore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Maps the fiscal address state key to a province code. Values are stored unpadded, and the caller
 * left-pads them to two digits, e.g. "9" becomes "09".
 */
final class SicoreStateCodes {

    private static final Map<String, String> states = new HashMap<>();

    static {
        states.put("AR-A", "9"); // Salta
        states.put("AR-B", "1"); // Buenos Aires (provincia)
        states.put("AR-C", "0"); // Capital (Buenos Aires)
        states.put("AR-D", "11"); // San Luis
        states.put("AR-E", "5"); // Entre Ríos
        states.put("AR-F", "8"); // La Rioja
        states.put("AR-G", "13"); // Santiago del Estero
        states.put("AR-H", "16"); // Chaco
        states.put("AR-J", "10"); // San Juan
        states.put("AR-K", "2"); // Catamarca
        states.put("AR-L", "21"); // La Pampa
        states.put("AR-M", "7"); // Mendoza
        states.put("AR-N", "19"); // Misiones
        states.put("AR-P", "18"); // Formosa
        states.put("AR-Q", "20"); // Neuquen
        states.put("AR-R", "22"); // Rio Negro
        states.put("AR-S", "12"); // Santa Fe
        states.put("AR-T", "14"); // Tucuman
        states.put("AR-U", "17"); // Chubut
        states.put("AR-V", "24"); // Tierra del Fuego
        states.put("AR-W", "4"); // Corrientes
        states.put("AR-X", "3"); // Cordoba
        states.put("AR-Y", "6"); // Jujuy
        states.put("AR-Z", "23"); // Santa Cruz
    }

    private SicoreStateCodes() {

    }

    /**
     * An unknown or null key gives an empty Optional.
     */
    public static Optional<String> getCode(String code) {
        return Optional.ofNullable(states.get(code));
    }
}
