-- Vector tiles of map 1 (Berlin), served as /maps/1_tiles.db (a supplementary tile database of the renderer; no tiles: the renderer is a stand-in).
CREATE TABLE tiles(url_template TEXT, pixel_ratio INTEGER, z INTEGER, x INTEGER, y INTEGER, data BLOB, compressed INTEGER);
CREATE TABLE metadata(name TEXT, value TEXT);
INSERT INTO metadata VALUES('name','Berlin');
INSERT INTO metadata VALUES('format','pbf');
INSERT INTO metadata VALUES('bounds','13.0884,52.3383,13.7611,52.6755');
INSERT INTO metadata VALUES('minzoom','0');
INSERT INTO metadata VALUES('maxzoom','14');
