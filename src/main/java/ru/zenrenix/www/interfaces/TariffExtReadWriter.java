/*
 * Exposes the state of one TaximeterData to an external reader and writer through six callbacks:
 * one read and one write each for int, float and String values, all keyed by a variable name and
 * an index string. Reads split on the index. An empty index selects plain values such as Sum or
 * TripTime, while a non-empty one selects an indexed lookup such as a zone id, an order parameter
 * slot, a stop or a Temp key. Names and index keywords are matched ignoring case, and several
 * names have aliases. Unmatched names read as 0, 0f or an empty string, and unmatched writes do
 * nothing. Writes go back into the same TaximeterData, and some of them, such as Button/Select and
 * UseZonesPathGroupId, change what later reads return.
 */
package ru.zenrenix.www.interfaces;

import java.util.Calendar;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.SoundManager;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

public class TariffExtReadWriter implements IExtReadWriterVM {

    /**
     * The one source and target for every callback; it must be non-null, since each read and write
     * dereferences it without a check.
     */
    private TaximeterData taximeterData = null;

    public TariffExtReadWriter(TaximeterData taximeterData) {
        this.taximeterData = taximeterData;
    }

    /**
     * Returns an integer for name, with an empty index selecting the plain names and any other
     * index the indexed ones; index must be non-null because index.equals runs first, and branches
     * that parse the index throw NumberFormatException on non-numeric text.
     */
    @Override
    public int onReadI(String name, String index) {
        int result = 0;
        if(index.equals("")) {
            if(name.equalsIgnoreCase("OrderId")) {
                result = taximeterData.getOrderData().getId();
            } else if(name.equalsIgnoreCase("InCity")) {
                // InCity prefers the position-based flag when city ranges are loaded; without
                // ranges it falls back to the inverse of the order's country flag, so isCountry
                // true reads 0 and false reads 1.
                if(taximeterData.getCityRangesExists()) {
                    result = Utils.bool2Int(taximeterData.getInCity());
                } else {
                    result = Utils.bool2Int((taximeterData.getOrderData().isCountry()) ? false : true);
                }
            } else if(name.equalsIgnoreCase("BackFree")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isBackFree());
            } else if(name.equalsIgnoreCase("IsHourly")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isHourly());
            } else if(name.equalsIgnoreCase("IsCountry")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isCountry());
            } else if(name.equalsIgnoreCase("IsPrize")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isPrize());
            } else if(name.equalsIgnoreCase("IsBorder")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isBorder());
            } else if(name.equalsIgnoreCase("IsPrior")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isPrior());
            } else if(name.equalsIgnoreCase("IsPersonal")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isPersonal());
            } else if(name.equalsIgnoreCase("TripTime")) {
                result = taximeterData.getTripTimeSec();
            } else if(name.equalsIgnoreCase("WaitTime")) {
                result = (int) taximeterData.getWaitTimeSec();
            } else if(name.equalsIgnoreCase("HasCities")) {
                result = Utils.bool2Int(taximeterData.getCityRangesExists());
            } else if(name.equalsIgnoreCase("Now")) {
                // Now is seconds since the epoch shifted to local wall time: the zone and daylight
                // offsets are in milliseconds and are added before dividing by 1000, so a zone
                // offset of 10800000 ms with no DST moves the result forward by 10800 seconds.
                int gmtOffset = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar.getInstance().get(Calendar.ZONE_OFFSET));
                result = (int) ((System.currentTimeMillis() + gmtOffset) / 1000);
            } else if(name.equalsIgnoreCase("CityId")) {
                result = taximeterData.getCityId();
            } else if(name.equalsIgnoreCase("ZoneId")) {
                result = taximeterData.getZoneId();
            } else if(name.equalsIgnoreCase("DriverGroupId")) {
                result = taximeterData.getDrvInfo().drvGroupId;
            } else if(name.equalsIgnoreCase("ClientId")) {
                result = taximeterData.getOrderData().getClientId();
            } else if(name.equalsIgnoreCase("ClientGroupId")) {
                result = taximeterData.getOrderData().getClientGroupId();
            } else if(name.equalsIgnoreCase("CreationWay")) {
                // Unlike the other branches, CreationWay reads from Core.getTaximeterData() rather
                // than the instance passed to the constructor, and returns the numeric code from
                // getNumber().
                result = Core.getTaximeterData().getOrderData().getCreationWay().getNumber();
            } else if(name.equalsIgnoreCase("Cashless")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isCashless());
            } else if(name.equalsIgnoreCase("ClientUseBonus")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isClientUseBonus());
            } else if(name.equalsIgnoreCase("ClientUseMinBalance")) {
                result = Utils.bool2Int(taximeterData.getOrderData().isClientUseMinBalance());
            } else if(name.equalsIgnoreCase("UdsId")) {
                result = taximeterData.getOrderData().getUdsId();
            } else if(name.equalsIgnoreCase("ServiceCount") || name.equalsIgnoreCase("OrderParamsCount")) {
                result = taximeterData.getOrderData().getOrderParams().length;
            } else if(name.equalsIgnoreCase("DiscountId")) {
                result = taximeterData.getOrderData().getDiscountId();
            } else if(name.equalsIgnoreCase("StopCount")) {
                // StopCount is the length of the stop address array, the same array that bounds
                // StopAddress in onReadS.
                result = taximeterData.getOrderData().getStops().length;
            } else if(name.equalsIgnoreCase("SatellitesCount")) {
                result = taximeterData.getSatellitesCount();
            }
        } else {
            if(name.equalsIgnoreCase("ZoneId")) {
                // For ZoneId the index selects which zone: -1 is the source, -2 the destination,
                // and 0 up to the stop-zone count minus one picks a stop zone; any other number
                // reads 0, so with three stop zones index 2 reads the last and 3 reads 0.
                int zoneIdIndex = Integer.parseInt(index);
                if(zoneIdIndex == -1) {
                    result = taximeterData.getOrderData().getSourceZoneId();
                } else if(zoneIdIndex == -2) {
                    result = taximeterData.getOrderData().getDestZoneId();
                } else if(zoneIdIndex >= 0 && zoneIdIndex < taximeterData.getOrderData().getStopZones().length) {
                    result = taximeterData.getOrderData().getStopZones()[zoneIdIndex];
                }
            } else if(name.equalsIgnoreCase("OrderServiceId") || name.equalsIgnoreCase("OrderParamId")) {
                // An index outside the parameter array reads 0 instead of throwing; for a
                // two-element array only 0 and 1 return a value.
                int orderParamIndex = Integer.parseInt(index);
                if(orderParamIndex >= 0 && orderParamIndex < taximeterData.getOrderData().getOrderParams().length) {
                    result = taximeterData.getOrderData().getOrderParams()[orderParamIndex];
                }
            } else if(name.equalsIgnoreCase("ExtConst")) {
                // ExtConst and Temp pass the raw index string on as a key without parsing it.
                result = taximeterData.getExtConstInteger(index);
            } else if(name.equalsIgnoreCase("Button")) {
                // Button reads report properties of the button last chosen by the Button/Select
                // string write; with no selection they read 0, as do index keywords other than
                // Visible, Enabled and LongClick.
                if(index.equalsIgnoreCase("Visible")) {
                    if(taximeterData.getLastSelectButton() != null) {
                        result = Utils.bool2Int(taximeterData.getLastSelectButton().isVisible());
                    }
                } else if(index.equalsIgnoreCase("Enabled")) {
                    if(taximeterData.getLastSelectButton() != null) {
                        result = Utils.bool2Int(taximeterData.getLastSelectButton().isEnabled());
                    }
                } else if(index.equalsIgnoreCase("LongClick")) {
                    if(taximeterData.getLastSelectButton() != null) {
                        result = Utils.bool2Int(taximeterData.getLastSelectButton().isLongClick());
                    }
                }
            } else if(name.equalsIgnoreCase("Temp")) {
                result = taximeterData.getTempInteger(index);
            }
        }
        return result;
    }

    /**
     * Float counterpart of onReadI with the same split on an empty index; double values such as
     * speed, distance and coordinates are narrowed to float.
     */
    @Override
    public float onReadF(String name, String index) {
        float result = 0;
        if(index.equals("")) {
            if(name.equalsIgnoreCase("Sum")) {
                result = taximeterData.getSum();
            } else if(name.equalsIgnoreCase("DistDelta")) {
                result = taximeterData.getDistDelta();
            } else if(name.equalsIgnoreCase("Speed")) {
                result = (float) taximeterData.getSpeedKmH();
            } else if(name.equalsIgnoreCase("ServicesSum") || name.equalsIgnoreCase("OrderParamSum")) {
                result = taximeterData.getOrderData().getOrderParamSum();
            } else if(name.equalsIgnoreCase("ServicesPercent") || name.equalsIgnoreCase("OrderParamPercent")) {
                result = taximeterData.getOrderData().getOrderParamPercent();
            } else if(name.equalsIgnoreCase("SourceDistCountry")) {
                result = taximeterData.getOrderData().getSourceDistCountry();
            } else if(name.equalsIgnoreCase("TaxmZonesSum")) {
                result = taximeterData.getOrderData().getTaxmZonesSum();
            } else if(name.equalsIgnoreCase("TaxmTotalDiscSum")) {
                result = taximeterData.getOrderData().getTaxmTotalDiscSum();
            } else if(name.equalsIgnoreCase("TaxmTotalDiscPercent")) {
                result = taximeterData.getOrderData().getTaxmTotalDiscPercent();
            } else if(name.equalsIgnoreCase("TripDistance")) {
                result = (float) taximeterData.getTripDistance();
            } else if(name.equalsIgnoreCase("OperSum")) {
                result = taximeterData.getOrderData().getOperSum();
            } else if(name.equalsIgnoreCase("Lat")) {
                result = (float) taximeterData.getLat();
            } else if(name.equalsIgnoreCase("Lon")) {
                result = (float) taximeterData.getLon();
            } else if(name.equalsIgnoreCase("SourceLat")) {
                // Source coordinates come from the first recorded point and need at least one; a
                // null or empty list reads 0.
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() > 0) result = taximeterData.getCoords().get(0).lat;
            } else if(name.equalsIgnoreCase("SourceLon")) {
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() > 0) result = taximeterData.getCoords().get(0).lon;
            } else if(name.equalsIgnoreCase("DestLat")) {
                // Destination coordinates take the last point but need at least two, so a single
                // recorded point counts only as the source and DestLat reads 0.
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() >= 2) result = taximeterData.getCoords().get(taximeterData.getCoords().size() - 1).lat;
            } else if(name.equalsIgnoreCase("DestLon")) {
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() >= 2) result = taximeterData.getCoords().get(taximeterData.getCoords().size() - 1).lon;
            } else if(name.equalsIgnoreCase("MarketDiscountSum")) {
                result = taximeterData.getOrderData().getMarketDiscountSum();
            } else if(name.equalsIgnoreCase("MarketDiscountPercent")) {
                result = taximeterData.getOrderData().getMarketDiscountPercent();
            } else if(name.equalsIgnoreCase("BankCardSum")) {
                result = taximeterData.getBankCardSum();
            } else if(name.equalsIgnoreCase("CashlessSum")) {
                result = taximeterData.getOrderData().getCashlessSum();
            } else if(name.equalsIgnoreCase("BonusSum")) {
                result = taximeterData.getOrderData().getBonusSum();
            } else if(name.equalsIgnoreCase("CashSum")) {
                result = taximeterData.getOrderData().getCashSum();
            } else if(name.equalsIgnoreCase("ClientBalance")) {
                result = taximeterData.getOrderData().getClientBalance();
            } else if(name.equalsIgnoreCase("ClientBonusBalance")) {
                result = taximeterData.getOrderData().getClientBonusBalance();
            } else if(name.equalsIgnoreCase("ClientMinBalance")) {
                result = taximeterData.getOrderData().getClientMinBalance();
            }
        } else {
            if(name.equalsIgnoreCase("ZoneInCost")) {
                // Zone cost names parse the index as a zone id, and an id with no matching zone
                // reads 0.
                TMDriverClasses.Zone zone = taximeterData.getZonesStorage().getZoneById(Integer.parseInt(index));
                if(zone != null) result = zone.inCost;
            } else if(name.equalsIgnoreCase("ZoneOutCost")) {
                TMDriverClasses.Zone zone = taximeterData.getZonesStorage().getZoneById(Integer.parseInt(index));
                if(zone != null) result = zone.outCost;
            } else if(name.equalsIgnoreCase("ZoneStopCost")) {
                TMDriverClasses.Zone zone = taximeterData.getZonesStorage().getZoneById(Integer.parseInt(index));
                if(zone != null) result = zone.stopCost;
            } else if(name.equalsIgnoreCase("ZonePathCost")) {
                try {
                    // ZonePathCost expects two ids joined by a comma, for example "3,7" for source
                    // zone 3 and destination zone 7, priced with the path group id last set
                    // through UseZonesPathGroupId; without a comma the result stays 0.
                    int pos = index.indexOf(",");
                    if(pos >= 0) {
                        int srcZoneID = Integer.parseInt(index.substring(0, pos));
                        int dstZoneID = Integer.parseInt(index.substring(pos + 1));
                        result = taximeterData.getZonesStorage().getZonePathCost(srcZoneID, dstZoneID, taximeterData.getZonesPathGroupId());
                    }
                } catch(Exception e) {
                    // Empty handler: a non-numeric id or any exception from the path cost lookup
                    // leaves the result at 0.
                    ;
                }
            } else if(name.equalsIgnoreCase("ExtConst")) {
                result = taximeterData.getExtConstFloat(index);
            } else if(name.equalsIgnoreCase("ServiceSum")) {
                // ServiceSum and ServicePercent look the parameter up by id in the attributes
                // storage, not in the order's own parameter array, and read 0 for an unknown id.
                TMDriverClasses.OrderParam s = taximeterData.getAttributesStorage().getOrderParamById(Integer.parseInt(index));
                if(s != null) result = s.sum;
            } else if(name.equalsIgnoreCase("ServicePercent")) {
                TMDriverClasses.OrderParam s = taximeterData.getAttributesStorage().getOrderParamById(Integer.parseInt(index));
                if(s != null) result = s.percent;
            } else if(name.equalsIgnoreCase("StopLat")) {
                int stopIndex = Integer.parseInt(index);
                // Only indexes below size minus 2 are accepted, and the point is read one position
                // past the source. For example, with 5 points the indexes 0 to 2 read points 1 to
                // 3.
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() > 2 && stopIndex >= 0 && stopIndex < taximeterData.getCoords().size() - 2) {
                    result = taximeterData.getCoords().get(stopIndex + 1).lat;
                }
            } else if(name.equalsIgnoreCase("StopLon")) {
                // Same range and one-point offset as StopLat, so with 4 points only indexes 0 and
                // 1 are valid, reading points 1 and 2.
                int stopIndex = Integer.parseInt(index);
                if(taximeterData.getCoords() != null && taximeterData.getCoords().size() > 2 && stopIndex >= 0 && stopIndex < taximeterData.getCoords().size() - 2) {
                    result = taximeterData.getCoords().get(stopIndex + 1).lon;
                }
            } else if(name.equalsIgnoreCase("Temp")) {
                result = taximeterData.getTempFloat(index);
            }
        }
        return result;
    }

    /**
     * String counterpart of the reads; unmatched names return the empty string.
     */
    @Override
    public String onReadS(String name, String index) {
        String value = "";
        if(index.equals("")) {
            if(name.equalsIgnoreCase("PrinterModel")) {
                // PrinterModel comes from Preferences rather than from the taximeter data.
                value = Preferences.getPrinterNameForType();
            } else if(name.equalsIgnoreCase("CityName")) {
                value = taximeterData.getCityName();
            } else if(name.equalsIgnoreCase("SumStr")) {
                value = taximeterData.getSumStr();
            } else if(name.equalsIgnoreCase("ServicesName") || name.equalsIgnoreCase("OrderParamName")) {
                value = taximeterData.getOrderData().getOrderParamName();
            } else if(name.equalsIgnoreCase("DiscountName")) {
                value = taximeterData.getOrderData().getDiscountName();
            } else if(name.equalsIgnoreCase("Platform")) {
                value = "Android";
            } else if(name.equalsIgnoreCase("TariffName")) {
                value = taximeterData.getTariff().name;
            } else if(name.equalsIgnoreCase("ZoneName")) {
                value = taximeterData.getZoneName();
            } else if(name.equalsIgnoreCase("DriverName")) {
                value = taximeterData.getDrvInfo().drvName;
            } else if(name.equalsIgnoreCase("DriverGroupName")) {
                value = taximeterData.getDrvInfo().drvGroupName;
            } else if(name.equalsIgnoreCase("CrewCode")) {
                value = taximeterData.getDrvInfo().drvCrewCode;
            } else if(name.equalsIgnoreCase("CarMark")) {
                value = taximeterData.getDrvInfo().drvCarMark;
            } else if(name.equalsIgnoreCase("CarModel")) {
                value = taximeterData.getDrvInfo().drvCarModel;
            } else if(name.equalsIgnoreCase("CarColor")) {
                value = taximeterData.getDrvInfo().drvCarColor;
            } else if(name.equalsIgnoreCase("CarGosnumber")) {
                value = taximeterData.getDrvInfo().drvCarGosnumber;
            } else if(name.equalsIgnoreCase("Phone")) {
                value = taximeterData.getOrderData().getPhone();
            } else if(name.equalsIgnoreCase("Customer")) {
                value = taximeterData.getOrderData().getCustomer();
            } else if(name.equalsIgnoreCase("ClientName")) {
                value = taximeterData.getOrderData().getClientName();
            } else if(name.equalsIgnoreCase("ClientNumber")) {
                value = taximeterData.getOrderData().getClientNumber();
            } else if(name.equalsIgnoreCase("ClientGroupName")) {
                value = taximeterData.getOrderData().getClientGroupName();
            } else if(name.equalsIgnoreCase("Passenger")) {
                value = taximeterData.getOrderData().getPassenger();
            } else if(name.equalsIgnoreCase("UdsName")) {
                value = taximeterData.getOrderData().getUdsName();
            } else if(name.equalsIgnoreCase("DiscCardName")) {
                value = taximeterData.getOrderData().getDiscountCardName();
            } else if(name.equalsIgnoreCase("SourceAddress")) {
                value = taximeterData.getOrderData().getSourceAddress();
            } else if(name.equalsIgnoreCase("DestAddress")) {
                value = taximeterData.getOrderData().getDestAddress();
            }
        } else {
            // ZoneName with an index looks the zone up by id, while without one it returns the
            // current zone's name; an unknown id gives an empty string.
            if (name.equalsIgnoreCase("ZoneName")) {
                TMDriverClasses.Zone zone = taximeterData.getZonesStorage().getZoneById(Integer.parseInt(index));
                value = (zone != null) ? zone.name : "";
            } else if (name.equalsIgnoreCase("ExtConst")) {
                value = taximeterData.getExtConstString(index);
            } else if (name.equalsIgnoreCase("ServiceName")) {
                TMDriverClasses.OrderParam s = taximeterData.getAttributesStorage().getOrderParamById(Integer.parseInt(index));
                value = (s != null) ? s.name : "";
            } else if (name.equalsIgnoreCase("StopAddress")) {
                // StopAddress indexes the order's stop address array directly with no offset,
                // unlike StopLat and StopLon, which skip the source point; an index outside the
                // array gives an empty string.
                int stopIndex = Integer.parseInt(index);
                value = (stopIndex >= 0 && stopIndex < taximeterData.getOrderData().getStops().length) ? taximeterData.getOrderData().getStops()[stopIndex] : "";
            } else if(name.equalsIgnoreCase("Button")) {
                // Clicked returns the code of the last clicked button and does not need a
                // selection, whereas Text needs a selected button and otherwise stays empty.
                if(index.equalsIgnoreCase("Clicked")) {
                    value = taximeterData.getCodeLastClickButton();
                } else if(index.equalsIgnoreCase("Text")) {
                    if(taximeterData.getLastSelectButton() != null) value = taximeterData.getLastSelectButton().getText();
                }
            } else if(name.equalsIgnoreCase("Temp")) {
                value = taximeterData.getTempString(index);
            }
        }
        return value;
    }

    /**
     * Integer writes do not split on an empty index; the index only matters for Temp keys and for
     * the Button and Sound keywords. Flags are true only for exactly 1, so writing 2 or -1 sets
     * them false.
     */
    @Override
    public void onWriteI(String name, String index, int value) {
        if(name.equalsIgnoreCase("Temp")) {
            taximeterData.setTempInteger(index, value);
        } else if(name.equalsIgnoreCase("Button")) {
            if(index.equalsIgnoreCase("Visible")) {
                taximeterData.setVisibleLastSelectButton((value == 1) ? true : false);
            } else if(index.equalsIgnoreCase("Enabled")) {
                taximeterData.setEnableLastSelectButton((value == 1) ? true : false);
            } else if(index.equalsIgnoreCase("LongClick")) {
                taximeterData.setLongClickLastSelectButton((value == 1) ? true : false);
            }
        } else if(name.equalsIgnoreCase("Sound")) {
            // Sound plays the sound whose id is the written value, and only for the Play index.
            if(index.equalsIgnoreCase("Play")) taximeterData.playSoundById(value);
        } else if(name.equalsIgnoreCase("ClientAbsentEnabled")) {
            taximeterData.setButtonClientAbsentEnabled((value == 1) ? true : false);
        } else if(name.equalsIgnoreCase("UseZonesPathGroupId")) {
            taximeterData.setZonesPathGroupId(value);
        }
    }

    /**
     * Only two float targets exist, Sum with an empty index and Temp with a key; Sum written with
     * a non-empty index is ignored.
     */
    @Override
    public void onWriteF(String name, String index, float value) {
        if(index.equals("")) {
            if(name.equalsIgnoreCase("Sum")) {
                taximeterData.setSum(value);
            }
        } else {
            if(name.equalsIgnoreCase("Temp")) {
                taximeterData.setTempFloat(index, value);
            }
        }
    }

    /**
     * String writes split on the empty index like the reads: SumStr, Caption and Sound take no
     * index, and the rest are keyed.
     */
    @Override
    public void onWriteS(String name, String index, String value) {
        if(index.equals("")) {
            if(name.equalsIgnoreCase("SumStr")) {
                taximeterData.setSumStr(value);
            } else if(name.equalsIgnoreCase("Caption")) {
                taximeterData.setCaption(value);
            } else if(name.equalsIgnoreCase("Sound")) {
                // Sound as a string only reacts to the value Stop, which goes to SoundManager
                // directly rather than through taximeterData; playing is done through onWriteI.
                if(value.equalsIgnoreCase("Stop")) {
                    SoundManager.stopEvent();
                }
            }
        } else {
            if(name.equalsIgnoreCase("Temp")) {
                taximeterData.setTempString(index, value);
            } else if(name.equalsIgnoreCase("Bill")) {
                // Each Bill index keyword calls its own add method on taximeterData, so the index
                // picks whether the string goes to the code, text, value or sum part.
                if(index.equalsIgnoreCase("Code")) {
                    taximeterData.addBillCode(value);
                } else if(index.equalsIgnoreCase("Text")) {
                    taximeterData.addBillText(value);
                } else if(index.equalsIgnoreCase("Value")) {
                    taximeterData.addBillValue(value);
                } else if(index.equalsIgnoreCase("Sum")) {
                    taximeterData.addBillSum(value);
                }
            } else if(name.equalsIgnoreCase("MoreInfo")) {
                try {
                    // MoreInfo takes a numeric language index; a non-numeric index skips the write
                    // without an error.
                    int lang = Integer.parseInt(index);
                    taximeterData.setMoreString(lang, value);
                } catch (NumberFormatException e) {
                    ;
                }
            } else if(name.equalsIgnoreCase("PrintCheck")) {
                if(index.equalsIgnoreCase("Data")) {
                    // PrintCheck accepts only the Data index, whose value is passed to
                    // addPrintCheckData.
                    taximeterData.addPrintCheckData(value);
                }
            } else if(name.equalsIgnoreCase("Button")) {
                // New passes the string to newButton and Select to setLastSelectButton; Text here
                // and the Visible, Enabled and LongClick reads and writes all act through the
                // last-selected-button accessors.
                if(index.equalsIgnoreCase("New")) {
                    taximeterData.newButton(value);
                } else if(index.equalsIgnoreCase("Select")) {
                    taximeterData.setLastSelectButton(value);
                } else if(index.equalsIgnoreCase("Text")){
                    taximeterData.setTextLastSelectButton(value);
                }
            }
        }
    }
}
