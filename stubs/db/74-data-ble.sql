-- Stand-in for the vendor's PostgreSQL server (Bluetooth probe flow): the corrective actions a new probe may be given.
INSERT INTO demo.action (action_code, description, short_name) VALUES ('CC', 'Continue cooking', 'Cook'), ('DS', 'Discard', 'Bin'), ('RH', 'Reheat', 'Heat'), ('RC', 'Rapid chill', 'Chill');
INSERT INTO harbour.action (action_code, description, short_name) VALUES ('CC', 'Continue cooking', 'Cook'), ('DS', 'Discard', 'Bin');
