-- Offline (map object) categories in es (OfflineCategorySingleton); the objType of the local stand-in server's POIs.
CREATE TABLE ulm_obj_type(obj_type_id INTEGER PRIMARY KEY, sort_order INTEGER, do_not_show_in_list INTEGER, cat1_id INTEGER, cat1_sort_order INTEGER,
  cat1 TEXT, cat1_plural TEXT, cat1_do_not_show_in_list INTEGER, cat1_red INTEGER, cat1_green INTEGER, cat1_blue INTEGER, cat1_alpha INTEGER,
  cat2_id INTEGER, cat2_sort_order INTEGER, cat2 TEXT, cat2_plural TEXT, cat2_do_not_show_in_list INTEGER, cat3 TEXT, cat3_plural TEXT);
INSERT INTO ulm_obj_type VALUES(101,1,0,1,1,'Lugares de interés','Lugares de interés',0,200,60,60,255,11,1,'Cultura','Cultura',0,'Museo','Museos');
INSERT INTO ulm_obj_type VALUES(102,2,0,1,1,'Lugares de interés','Lugares de interés',0,200,60,60,255,11,1,'Cultura','Cultura',0,'Monumento','Monumentos');
INSERT INTO ulm_obj_type VALUES(201,1,0,2,2,'Comer y beber','Comer y beber',0,230,140,30,255,21,1,'Comer fuera','Comer fuera',0,'Restaurante','Restaurantes');
INSERT INTO ulm_obj_type VALUES(202,2,0,2,2,'Comer y beber','Comer y beber',0,230,140,30,255,21,1,'Comer fuera','Comer fuera',0,'Cafetería','Cafeterías');
INSERT INTO ulm_obj_type VALUES(203,1,0,2,2,'Comer y beber','Comer y beber',0,230,140,30,255,22,2,'Salir','Salir',0,'Bar','Bares');
INSERT INTO ulm_obj_type VALUES(301,1,0,3,3,'Naturaleza','Naturaleza',0,60,160,60,255,31,1,'Parques','Parques',0,'Parque','Parques');
INSERT INTO ulm_obj_type VALUES(401,1,0,4,4,'Alojamiento','Alojamiento',0,60,90,200,255,41,1,'Hoteles','Hoteles',0,'Hotel','Hoteles');
INSERT INTO ulm_obj_type VALUES(501,1,0,5,5,'Lugares','Lugares',0,120,120,120,255,51,1,'Localidades','Localidades',0,'Ciudad','Ciudades');
