package ru.zenrenix.www;

enum DestAddrAccessEnum {
    Always,
    FreeOrdersParking,
    AfterAtPlace,
    AfterInCar,
    Never,
    AfterAccepted;
}
