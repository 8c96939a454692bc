-- The online category tree (OnlineCategorySingleton), as in the local stand-in server's data.json; its index is searchindices/<lang>/elbedor_online_categories.idx.
CREATE TABLE ulm_category_tree(category_id TEXT PRIMARY KEY, category_level INTEGER, name_en TEXT, name_de TEXT, name_fr TEXT, name_es TEXT, name_it TEXT,
  name_en_plural TEXT, name_de_plural TEXT, name_fr_plural TEXT, name_es_plural TEXT, name_it_plural TEXT, old_category_id INTEGER,
  numeric_category_id INTEGER, sort_order INTEGER, parent_category_id TEXT);
INSERT INTO ulm_category_tree VALUES('4d4b7104d754a06370d81259',1,'Arts & Entertainment','Kunst & Unterhaltung','Arts et spectacles','Arte y entretenimiento','Arte e intrattenimento','Arts & Entertainment','Kunst & Unterhaltung','Arts et spectacles','Arte y entretenimiento','Arte e intrattenimento',NULL,1,1,NULL);
INSERT INTO ulm_category_tree VALUES('4d4b7105d754a06374d81259',1,'Food','Essen','Restauration','Comida','Cibo','Food','Essen','Restauration','Comida','Cibo',NULL,2,2,NULL);
INSERT INTO ulm_category_tree VALUES('4d4b7105d754a06376d81259',1,'Nightlife','Nachtleben','Vie nocturne','Vida nocturna','Vita notturna','Nightlife','Nachtleben','Vie nocturne','Vida nocturna','Vita notturna',NULL,3,3,NULL);
INSERT INTO ulm_category_tree VALUES('4d4b7105d754a06377d81259',1,'Outdoors & Recreation','Natur & Freizeit','Plein air et loisirs','Aire libre y recreación','All''aperto e svago','Outdoors & Recreation','Natur & Freizeit','Plein air et loisirs','Aire libre y recreación','All''aperto e svago',NULL,4,4,NULL);
INSERT INTO ulm_category_tree VALUES('4bf58dd8d48988d1fa93_ulm',1,'Hotel','Hotel','Hôtel','Hotel','Albergo','Hotels','Hotels','Hôtels','Hoteles','Alberghi',NULL,5,5,NULL);
INSERT INTO ulm_category_tree VALUES('5755742b7d49db45f067_ulm',1,'Place','Ort','Lieu','Lugar','Luogo','Places','Orte','Lieux','Lugares','Luoghi',NULL,6,NULL,NULL);
INSERT INTO ulm_category_tree VALUES('575574217d49db45e9bd_ulm',1,'Pin','Pin','Épingle','Chincheta','Segnaposto','Pins','Pins','Épingles','Chinchetas','Segnaposti',NULL,7,NULL,NULL);
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000a1_ulm',2,'Museum','Museum','Musée','Museo','Museo','Museums','Museen','Musées','Museos','Musei',NULL,11,NULL,'4d4b7104d754a06370d81259');
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000a2_ulm',2,'Monument','Denkmal','Monument','Monumento','Monumento','Monuments','Denkmäler','Monuments','Monumentos','Monumenti',NULL,12,NULL,'4d4b7104d754a06370d81259');
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000b1_ulm',2,'Restaurant','Restaurant','Restaurant','Restaurante','Ristorante','Restaurants','Restaurants','Restaurants','Restaurantes','Ristoranti',NULL,21,NULL,'4d4b7105d754a06374d81259');
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000b2_ulm',2,'Café','Café','Café','Cafetería','Caffè','Cafés','Cafés','Cafés','Cafeterías','Caffè',NULL,22,NULL,'4d4b7105d754a06374d81259');
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000c1_ulm',2,'Bar','Bar','Bar','Bar','Bar','Bars','Bars','Bars','Bares','Bar',NULL,31,NULL,'4d4b7105d754a06376d81259');
INSERT INTO ulm_category_tree VALUES('11e5a1000000000000d1_ulm',2,'Park','Park','Parc','Parque','Parco','Parks','Parks','Parcs','Parques','Parchi',NULL,41,NULL,'4d4b7105d754a06377d81259');
INSERT INTO ulm_category_tree VALUES('50aa9e094b90af0d42d5_ulm',2,'City','Stadt','Ville','Ciudad','Città','Cities','Städte','Villes','Ciudades','Città',NULL,61,NULL,'5755742b7d49db45f067_ulm');
INSERT INTO ulm_category_tree VALUES('11e593262bca14507335_ulm',2,'Country','Land','Pays','País','Paese','Countries','Länder','Pays','Países','Paesi',NULL,62,NULL,'5755742b7d49db45f067_ulm');
