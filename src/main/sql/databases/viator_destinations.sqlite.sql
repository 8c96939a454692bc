-- Viator destinations (ViatorLocationSingleton; type 0 country, 1 region, 2 city, 3 continent), the ones of the local stand-in server's viatorDestinations.
CREATE TABLE destination(destinationId INTEGER PRIMARY KEY, destinationType INTEGER, destinationName_en TEXT, destinationName_de TEXT,
  destinationName_fr TEXT, destinationName_es TEXT, destinationName_it TEXT, latitude REAL, longitude REAL, sortOrder INTEGER, lookupId TEXT, parentId INTEGER);
INSERT INTO destination VALUES(6,3,'Europe','Europa','Europe','Europa','Europa',50.0,10.0,1,'6',NULL);
INSERT INTO destination VALUES(52,0,'Germany','Deutschland','Allemagne','Alemania','Germania',51.1657,10.4515,1,'6.52',6);
INSERT INTO destination VALUES(488,2,'Berlin','Berlin','Berlin','Berlín','Berlino',52.520008,13.404954,1,'6.52.488',52);
INSERT INTO destination VALUES(51,0,'France','Frankreich','France','Francia','Francia',46.2276,2.2137,2,'6.51',6);
INSERT INTO destination VALUES(479,2,'Paris','Paris','Paris','París','Parigi',48.856613,2.352222,1,'6.51.479',51);
