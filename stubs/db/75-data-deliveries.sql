-- Stand-in for the vendor's PostgreSQL server (deliveries): seed suppliers, their products at the sites, purchase orders and the reference lists.
INSERT INTO ref.container_type VALUES ('Box'), ('Crate'), ('Tray'), ('Bag');
INSERT INTO ref.reject_reason VALUES ('Damaged packaging'), ('Temperature out of range'), ('Past use-by date'), ('Wrong product');
INSERT INTO demo.accept_condition VALUES ('Good condition'), ('Minor packaging damage'), ('Accepted under review');
INSERT INTO harbour.accept_condition VALUES ('Good condition'), ('Accepted under review');
INSERT INTO demo.supplier VALUES (1, 'Fresh Dairy Ltd', false), (2, 'Green Farm Produce', false), (3, 'Old Butcher Co', true), (4, 'City Bakery', false);
INSERT INTO harbour.supplier VALUES (1, 'North Sea Fish', false), (2, 'Harbour Mill', false);
INSERT INTO demo.site_supplier_product_xref VALUES ('D01', 1, 101), ('D01', 1, 102), ('D01', 1, 103), ('D01', 2, 301), ('D01', 2, 302), ('D01', 2, 201), ('D02', 1, 101), ('D02', 4, 401), ('D01', 3, 202);
INSERT INTO harbour.site_supplier_product_xref VALUES ('H01', 1, 11), ('H01', 1, 12), ('H02', 2, 21);
INSERT INTO demo.purchase_order (site_code, supplier_no, supplier_order_ref, created_dtm) VALUES ('D01', 1, 'PO-1001', now()), ('D01', 2, 'PO-1002', now() - interval '2 days');
INSERT INTO demo.purchase_order_item VALUES (1, 101, 'Crate', 12), (1, 102, 'Box', 4), (2, 301, 'Box', 10);
