-- Stand-in for the vendor's PostgreSQL server: seed sensors, readings, alarms, alarm actions and training topics (27-tenant-equipment.sql).
-- Readings and alarms are dated relative to the load, so that they are recent when the app is tried.
INSERT INTO demo.sensor_type VALUES ('TA', 'Air temperature', 'C'), ('TP', 'Probe temperature', 'C'), ('RH', 'Relative humidity', '%');
INSERT INTO demo.location (location_no, site_code, area_code, name) VALUES (1, 'D01', 'KIT', 'Walk-in Chiller'), (2, 'D01', 'KIT', 'Freezer 1'), (3, 'D01', 'BAR', 'Bottle Fridge'), (4, 'D02', 'CAF', 'Display Fridge');
INSERT INTO demo.sensor (sensor_no, location_no, sensor_type_code, name, lower_limit, upper_limit, is_out_of_use) VALUES
  ('S101', 1, 'TA', 'Chiller air', 0, 5, false), ('S102', 2, 'TA', 'Freezer air', -25, -18, false), ('S103', 3, 'TA', 'Bottle fridge air', 1, 8, true), ('S201', 4, 'TA', 'Display air', 0, 5, false);
INSERT INTO demo.sensor_reading (sensor_no, reading_dtm, value) VALUES
  ('S101', date_trunc('minute', now()) - interval '10 minutes', 7.4), ('S101', date_trunc('minute', now()) - interval '2 minutes', 7.9),
  ('S102', date_trunc('minute', now()) - interval '3 minutes', -19.5), ('S201', date_trunc('minute', now()) - interval '4 minutes', 3.2);
INSERT INTO demo.alarm (site_code, location_no, sensor_no, reading_dtm, description, peak_value, latest_reading_dtm, ended_dtm) VALUES
  ('D01', 1, 'S101', date_trunc('minute', now()) - interval '10 minutes', 'High temperature', 7.9, date_trunc('minute', now()) - interval '2 minutes', NULL),
  ('D01', 2, 'S102', date_trunc('minute', now()) - interval '1 day', 'High temperature', -12.0, date_trunc('minute', now()) - interval '23 hours', date_trunc('minute', now()) - interval '23 hours');
INSERT INTO demo.location_action (site_code, location_no, action_code, action_name) VALUES
  ('D01', 1, 'MOVE', 'Stock moved to another chiller'), ('D01', 1, 'DOOR', 'Door was left open, closed'), ('D01', 2, 'DEFROST', 'Defrost cycle, no action'), ('D02', 4, 'ENG', 'Engineer called');
INSERT INTO demo.alarm_acknowledgement (alarm_id, user_id) SELECT alarm_id, 4 FROM demo.alarm WHERE location_no = 2;
INSERT INTO demo.qual VALUES ('FH2', 'Food hygiene level 2'), ('ALG', 'Allergen awareness'), ('HAC', 'HACCP basics');
INSERT INTO demo.qual_user (qual, user_id, updated_dtm) VALUES ('FH2', 2, '2025-03-01 09:00:00+00'), ('FH2', 4, '2025-02-10 09:00:00+00'), ('ALG', 4, '2025-02-11 09:00:00+00');
INSERT INTO harbour.sensor_type VALUES ('TA', 'Air temperature', 'C');
INSERT INTO harbour.location (location_no, site_code, area_code, name) VALUES (101, 'H01', 'PRE', 'Prep Fridge');
INSERT INTO harbour.sensor (sensor_no, location_no, sensor_type_code, name, lower_limit, upper_limit) VALUES ('H101', 101, 'TA', 'Prep fridge air', 0, 5);
INSERT INTO harbour.sensor_reading (sensor_no, reading_dtm, value) VALUES ('H101', date_trunc('minute', now()) - interval '5 minutes', 2.8);
INSERT INTO harbour.location_action (site_code, location_no, action_code, action_name) VALUES ('H01', 101, 'MOVE', 'Stock moved');
INSERT INTO harbour.qual VALUES ('FH2', 'Food hygiene level 2');
INSERT INTO harbour.qual_user (qual, user_id) VALUES ('FH2', 102);
