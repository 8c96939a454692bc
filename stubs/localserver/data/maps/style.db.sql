-- The shared renderer style database, served as /maps/style.db (style resources of the renderer).
CREATE TABLE resources(url TEXT PRIMARY KEY, kind INTEGER, data BLOB, compressed INTEGER);
INSERT INTO resources VALUES('mapbox://styles/elbedor/ulm',1,'{"version": 8, "name": "elbedor", "sources": {"ulm": {"type": "vector", "url": "mapbox://elbedor.ulm"}}, "layers": [{"id": "background", "type": "background", "paint": {"background-color": "#f2efe9"}}]}',0);
