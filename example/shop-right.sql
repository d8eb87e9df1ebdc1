-- The right (target) shop. Run by H2 on every new connection (INIT=RUNSCRIPT), so it is idempotent.
CREATE SCHEMA IF NOT EXISTS STORE;
CREATE TABLE IF NOT EXISTS STORE.ITEMS (ITEM_ID INT PRIMARY KEY, TITLE VARCHAR(100), COST DECIMAL(10, 2), ADDED DATE);
MERGE INTO STORE.ITEMS KEY (ITEM_ID) VALUES
    (1, 'Tea', 3.50, DATE '2026-01-10'),
    (2, 'Coffee', 6.99, DATE '2026-01-11'),
    (4, 'Milk', 1.10, DATE '2026-02-02'),
    (5, 'Sugar', 2.20, DATE '2026-03-01'),
    (6, 'Honey', 9.80, NULL);
