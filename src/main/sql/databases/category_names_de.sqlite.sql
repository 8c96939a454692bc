-- Offline (map object) categories in de (OfflineCategorySingleton); the objType of the local stand-in server's POIs.
CREATE TABLE ulm_obj_type(obj_type_id INTEGER PRIMARY KEY, sort_order INTEGER, do_not_show_in_list INTEGER, cat1_id INTEGER, cat1_sort_order INTEGER,
  cat1 TEXT, cat1_plural TEXT, cat1_do_not_show_in_list INTEGER, cat1_red INTEGER, cat1_green INTEGER, cat1_blue INTEGER, cat1_alpha INTEGER,
  cat2_id INTEGER, cat2_sort_order INTEGER, cat2 TEXT, cat2_plural TEXT, cat2_do_not_show_in_list INTEGER, cat3 TEXT, cat3_plural TEXT);
INSERT INTO ulm_obj_type VALUES(101,1,0,1,1,'Sehenswürdigkeiten','Sehenswürdigkeiten',0,200,60,60,255,11,1,'Kultur','Kultur',0,'Museum','Museen');
INSERT INTO ulm_obj_type VALUES(102,2,0,1,1,'Sehenswürdigkeiten','Sehenswürdigkeiten',0,200,60,60,255,11,1,'Kultur','Kultur',0,'Denkmal','Denkmäler');
INSERT INTO ulm_obj_type VALUES(201,1,0,2,2,'Essen & Trinken','Essen & Trinken',0,230,140,30,255,21,1,'Essen gehen','Essen gehen',0,'Restaurant','Restaurants');
INSERT INTO ulm_obj_type VALUES(202,2,0,2,2,'Essen & Trinken','Essen & Trinken',0,230,140,30,255,21,1,'Essen gehen','Essen gehen',0,'Café','Cafés');
INSERT INTO ulm_obj_type VALUES(203,1,0,2,2,'Essen & Trinken','Essen & Trinken',0,230,140,30,255,22,2,'Ausgehen','Ausgehen',0,'Bar','Bars');
INSERT INTO ulm_obj_type VALUES(301,1,0,3,3,'Natur','Natur',0,60,160,60,255,31,1,'Parks','Parks',0,'Park','Parks');
INSERT INTO ulm_obj_type VALUES(401,1,0,4,4,'Unterkunft','Unterkunft',0,60,90,200,255,41,1,'Hotels','Hotels',0,'Hotel','Hotels');
INSERT INTO ulm_obj_type VALUES(501,1,0,5,5,'Orte','Orte',0,120,120,120,255,51,1,'Siedlungen','Siedlungen',0,'Stadt','Städte');
