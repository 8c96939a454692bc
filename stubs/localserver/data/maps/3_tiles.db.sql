-- Vector tiles of map 3 (Brandenburg), served as /maps/3_tiles.db (a supplementary tile database of the renderer; no tiles: the renderer is a stand-in).
CREATE TABLE tiles(url_template TEXT, pixel_ratio INTEGER, z INTEGER, x INTEGER, y INTEGER, data BLOB, compressed INTEGER);
CREATE TABLE metadata(name TEXT, value TEXT);
INSERT INTO metadata VALUES('name','Brandenburg');
INSERT INTO metadata VALUES('format','pbf');
INSERT INTO metadata VALUES('bounds','11.2662,51.359,14.7658,53.5579');
INSERT INTO metadata VALUES('minzoom','0');
INSERT INTO metadata VALUES('maxzoom','14');
