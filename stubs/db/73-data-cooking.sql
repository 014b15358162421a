-- Stand-in for the vendor's PostgreSQL server (cooking & chilling): seed hand probes, their products, ranges, actions, batches and readings.
INSERT INTO demo.handprobe (site_code, handprobe_no, rfid, bt_addr, name, handprobe_type_code, calibration_degrees, short_name) VALUES
  ('D01', 1, '1193046', 'A4C138000001', 'Blue Probe', 'B', 0.3, 'BLU'), ('D01', 2, '1193047', 'A4C138000002', 'Red Probe', 'B', 0, 'RED'),
  ('D01', 3, '1193048', '', 'Manual Probe', 'N', 0, 'MAN'), ('D02', 4, '2293046', 'A4C138000004', 'Cafe Probe', 'B', 0, 'CAF');
INSERT INTO demo.handprobe_product (site_code, handprobe_no, product_id, batch_sample_size) VALUES
  ('D01', 1, 1201, 1), ('D01', 1, 1202, 3), ('D01', 1, 1203, 1), ('D01', 2, 1201, 1), ('D01', 3, 1201, 1), ('D01', 3, 1202, 3), ('D01', 3, 1203, 2), ('D01', 3, 1204, 1), ('D02', 4, 1201, 1);
INSERT INTO demo.range (process, metric_code, range, min, max) VALUES ('Cooking', 'T', '75 - 100', 75, 100), ('Chilling', 'T', '0 - 5', 0, 5), ('Deliveries Chilled', 'T', '0 - 8', 0, 8), ('Hot Holding', 'T', '63 - 90', 63, 90);
INSERT INTO demo.handprobe_action (site_code, handprobe_no, action_code, action_name) VALUES
  ('D01', 1, 'CC', 'Continue cooking'), ('D01', 1, 'DS', 'Discard'), ('D01', 2, 'CC', 'Continue cooking'), ('D01', 3, 'CC', 'Continue cooking'), ('D01', 3, 'DS', 'Discard');
INSERT INTO demo.site_product_batch (site_code, product_id, batch_no, is_open, created_by, updated_by) VALUES ('D01', 1202, 'B-STEW-01', true, 2, 2), ('D01', 1202, 'B-STEW-00', false, 2, 2);
INSERT INTO demo.handprobe_reading (site_code, handprobe_no, reading_dtm, process, metric_code, range, value, product_id, user_id) VALUES
  ('D01', 3, now() - interval '1 hour', 'Chilling', 'T', '0 - 5', 3.5, 1204, 2);
INSERT INTO harbour.handprobe (site_code, handprobe_no, rfid, bt_addr, name) VALUES ('H01', 1, '3393046', 'A4C138000101', 'Fryer Probe');
INSERT INTO harbour.range (process, metric_code, range, min, max) VALUES ('Cooking', 'T', '75 - 100', 75, 100);
