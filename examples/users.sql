-- 示例用户：建表，清空后装入
RUNSCRIPT FROM 'src/main/resources/schema.sql';
TRUNCATE TABLE t_handplan RESTART IDENTITY;
DELETE FROM t_userinfo;
INSERT INTO t_userinfo (id, f_userinfo_code, f_olduserinfo_code, f_user_name, f_user_state, f_covered_area,
	f_reduction_rate, f_floor_height, f_price, f_charge_mode, f_charge_number, f_balance) VALUES
(1, 'U001', 'OLD001', '张三', '正常', 100, 0, 3, 25, '按面积', 120, 3000),
(2, 'U002', 'OLD002', '李四', '正常', 80, 0.1, 4, 25, '按面积', 120, 100),
(3, 'U003', 'OLD003', '王五', '停用', NULL, 0, NULL, 25, '按面积', 120, 0);
