-- Stand-in for the vendor's PostgreSQL server (today's checks): seed procedures, tasks, schedules, actions and area tags for today's checks.
-- Schedules start relative to the load time, so that after start.sh demo D01 has tasks pending (Kitchen, Bar), one overdue (Kitchen cleaning),
-- one performed and awaiting verification (Bar) and one done (Store Room), each recurring daily.
INSERT INTO demo.procedure (procedure_code, name) VALUES ('OPN', 'Opening Checks'), ('CLN', 'Cleaning'), ('TMP', 'Temperature Checks');
INSERT INTO demo.task (task_id, procedure_code, task_description, task_type_code, instructions, outcome_positive_label, outcome_negative_label, inspection_type_code, task_url) VALUES
  (1, 'OPN', 'Handwash station stocked', 'C', 'Check soap, paper towels and hot water at every handwash basin.', 'Stocked', 'Not stocked', 'V', NULL),
  (2, 'OPN', 'Fridge door seals clean', 'J', 'Wipe and inspect each fridge door seal.', 'Yes', 'No', 'N', NULL),
  (3, 'CLN', 'Clean food prep surfaces', 'C', 'Clean and sanitise every prep surface as in the cleaning schedule.', 'Done', 'Not done', 'V', 'http://127.0.0.1/docs/cleaning-schedule.pdf'),
  (5, 'OPN', 'Glass washer rinse temperature', 'C', 'Run an empty cycle and read the rinse temperature.', 'OK', 'Too cold', 'V', 'http://127.0.0.1/docs/glass-washer.html'),
  (6, 'CLN', 'Floor mopped', 'J', 'Mop the store room floor.', 'Yes', 'No', 'N', NULL);
INSERT INTO demo.task (task_id, procedure_code, task_description, task_type_code, instructions, inspection_type_code, process, metric_code, metric_name, range, num_readings, category_name) VALUES
  (4, 'TMP', 'Walk-in fridge temperature', 'V', 'Read the walk-in fridge display twice.', 'V', 'Chilling', 'T', 'Temperature', '0 - 5', 2, '');
INSERT INTO demo.task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes, inspect_minutes) VALUES
  ('D01', 'KIT', 1, 1, now() - interval '1 hour', 240, 240),
  ('D01', 'KIT', 2, 1, now() - interval '30 minutes', 240, 240),
  ('D01', 'KIT', 3, 1, now() - interval '4 hours', 60, 120),
  ('D01', 'KIT', 4, 1, now() - interval '20 minutes', 240, 240),
  ('D01', 'BAR', 5, 1, now() - interval '1 hour', 240, 480),
  ('D01', 'BAR', 2, 2, now() - interval '10 minutes', 240, 240),
  ('D01', 'STO', 6, 1, now() - interval '2 hours', 240, 240),
  ('D02', 'CAF', 1, 1, now() - interval '1 hour', 240, 240);
INSERT INTO demo.task_work (task_id, site_code, area_code, task_schedule_no, scheduled_dtm, work_dtm, success, user_id)
  SELECT task_id, site_code, area_code, task_schedule_no, start_dtm, start_dtm + interval '15 minutes', true, 3 FROM demo.task_schedule WHERE area_code IN ('BAR', 'STO') AND task_schedule_no = 1;
INSERT INTO demo.task_action (action_code, action_name) VALUES ('RC', 'Re-cleaned'), ('RM', 'Reported to manager'), ('RS', 'Restocked'), ('LG', 'Logged');
INSERT INTO demo.task_action_allowed (task_id, action_code, is_positive, is_negative) VALUES
  (1, 'RS', false, true), (1, 'RM', false, true), (1, 'LG', true, false), (3, 'RC', false, true), (3, 'RM', false, true), (4, 'RM', false, true), (5, 'RM', false, true);
INSERT INTO demo.area_tag (site_code, area_code, area_tag_code, name, rfid, is_beacon) VALUES
  ('D01', 'KIT', 'KIT1', 'Kitchen door', 305419896, false), ('D01', 'BAR', 'BAR1', 'Bar beacon', 2882400018, true), ('D01', 'STO', 'STO1', 'Store room door', 16909060, false);
INSERT INTO harbour.procedure (procedure_code, name) VALUES ('OPN', 'Opening Checks');
INSERT INTO harbour.task (task_id, procedure_code, task_description, task_type_code, instructions, inspection_type_code) VALUES
  (1, 'OPN', 'Fryer oil checked', 'C', 'Check the oil colour and level.', 'V');
INSERT INTO harbour.task_schedule (site_code, area_code, task_id, task_schedule_no, start_dtm, window_minutes) VALUES ('H01', 'FRY', 1, 1, now() - interval '30 minutes', 240);
