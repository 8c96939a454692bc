-- Boundary names (BoundarySingleton), the boundaries of the local stand-in server's POIs (stubs/localserver/data/data.json).
CREATE TABLE ulm_boundaries(boundary_id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, name_de TEXT, name_fr TEXT, name_es TEXT, name_it TEXT);
INSERT INTO ulm_boundaries VALUES(1,'Deutschland','Germany','Deutschland','Allemagne','Alemania','Germania');
INSERT INTO ulm_boundaries VALUES(2,'Berlin','Berlin','Berlin','Berlin','Berlín','Berlino');
INSERT INTO ulm_boundaries VALUES(3,'France','France','Frankreich','France','Francia','Francia');
INSERT INTO ulm_boundaries VALUES(4,'Île-de-France','Île-de-France','Île-de-France','Île-de-France','Isla de Francia','Île-de-France');
INSERT INTO ulm_boundaries VALUES(5,'Paris','Paris','Paris','Paris','París','Parigi');
