-- units: 1 piece (the base unit), 2 box, 3 dozen, 4 pack, 5 crate
INSERT INTO T_BD_MEASUREUNIT (FID, FPRECISIONTYPE, FPRECISION) VALUES (1, '1', 0), (2, '1', 0), (3, '1', 0), (4, '1', 0), (5, '1', 0);
-- material 100's own rate: a box is 12 pieces
INSERT INTO T_BD_MULTIMEASUREUNIT (FMATERIALID, FMEASUREUNITID, FNUMERATOR, FDENOMINATOR, FCONVERTTYPE) VALUES (100, 2, 12, 1, '1');
-- common rates: a dozen is 12 pieces; a piece is 1/6 pack (reversed: a pack is 6 pieces);
-- a crate is 4 boxes and a box 12 pieces (chained: a crate is 48 pieces)
INSERT INTO T_BD_MEASUREUNITCONV (FSRCMUID, FDESMUID, FNUMERATOR, FDENOMINATOR, FCONVERTTYPE) VALUES
	(3, 1, 12, 1, '1'), (1, 4, 1, 6, '1'), (5, 2, 4, 1, '1'), (2, 1, 12, 1, '1');
-- FID, material, purchase unit, base unit; packing, max and min order quantities, base quantities left at 0
INSERT INTO T_BD_MATERIALPURINFO (FID, FMASTERID, FPURCHASEUNITID, FBASEUNITID, FPACKINGQTY, FMAXBILLQTY, FMINBILLQTY) VALUES
	(1, 100, 2, 1, 5, 10, 2),
	(2, 200, 3, 1, 2, 4, 1),
	(3, 300, 4, 1, 3, 0, 1),
	(4, 400, 5, 1, 1, 2, 0);
