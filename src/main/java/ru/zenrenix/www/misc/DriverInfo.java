/*
 * Serializable record of the crew: driver name, crew code, car make, model, colour and plate, plus
 * group id and name.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

public class DriverInfo implements Serializable {
    // Информация об экипаже
    public String drvName = "";
    public String drvCrewCode = "";
    public String drvCarMark = "";
    public String drvCarModel = "";
    public String drvCarColor = "";
    public String drvCarGosnumber = "";
    public int drvGroupId = 0;
    public String drvGroupName = "";
}
