-- Vector tiles of map 2 (Paris), served as /maps/2_tiles.db (a supplementary tile database of the renderer; no tiles: the renderer is a stand-in).
CREATE TABLE tiles(url_template TEXT, pixel_ratio INTEGER, z INTEGER, x INTEGER, y INTEGER, data BLOB, compressed INTEGER);
CREATE TABLE metadata(name TEXT, value TEXT);
INSERT INTO metadata VALUES('name','Paris');
INSERT INTO metadata VALUES('format','pbf');
INSERT INTO metadata VALUES('bounds','2.2241,48.8156,2.4699,48.9022');
INSERT INTO metadata VALUES('minzoom','0');
INSERT INTO metadata VALUES('maxzoom','14');
