package ru.zenrenix.www;

class DriverInfo {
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
